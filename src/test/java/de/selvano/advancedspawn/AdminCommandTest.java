/*
 * Drives the plug-in's admin commands from the console and from players on a fresh server per
 * test, then reads the sender's message list, the saved config.yml or messages.yml, and tab
 * completion. Each test calls start() first, since the server field is only set there. The console
 * list is taken once and stays live, so later commands append to it and last() sees the newest
 * reply.
 */
package de.selvano.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTestBase {

    @Test
    void helpWithoutArgumentsOrForUnknownSubCommand() {
        start();
        List<String> console = server.getConsole().getMessages();

        console("advancedspawn");
        console("advancedspawn nope");

        // The count assumes startup sends nothing to the console sender. Two help listings of 11
        // lines each fill indexes 0 to 21, so index 11 opens the second listing, which the unknown
        // sub-command also gets.
        assertEquals(22, console.size());
        assertEquals("§6§lAdvancedSpawn Help", console.get(11));
        assertTrue(console.get(21).startsWith("§e/advancedspawn checkupdate"));
    }

    @Test
    void reloadAppliesEditedConfig() throws Exception {
        start();
        // The whole config.yml is replaced by one key. The sety completion offers the current
        // min-y, so seeing "5" shows the reload took the edited value.
        Files.writeString(dataFile("config.yml").toPath(), "min-y: 5\n");

        console("advancedspawn reload");

        assertTrue(last(server.getConsole().getMessages()).contains("Configuration reloaded!"));
        assertEquals(List.of("5"), server.tabComplete(server.getConsole(), "advancedspawn sety "));
    }

    @Test
    void setYSavesAndUsesMinYAndRejectsBadInput() {
        start();
        server.join("Alice", true);

        as("Alice", "advancedspawn sety 10");
        assertEquals(10, config().getInt("min-y"));
        // The step to y 20 puts Alice above the new min-y, so the step to 5 is a fall below 10,
        // which sends her to the spawn at 0, 64, 0 without any reload.
        server.move("Alice", 5.5, 20, 5.5, null);
        server.move("Alice", 5.5, 5, 5.5, null);
        assertAt("Alice", 0, 64, 0);

        as("Alice", "advancedspawn sety");
        assertTrue(last(messages("Alice")).contains("Usage: /advancedspawn sety <y-coordinate>"));
        as("Alice", "advancedspawn sety ten");
        assertTrue(last(messages("Alice")).contains("Invalid number!"));
    }

    @Test
    void togglesFlipSaveAndReport() {
        start();
        List<String> console = server.getConsole().getMessages();

        // The starting values are protection on, message on and join teleport off, so each toggle
        // reports the opposite.
        console("advancedspawn togglevoid");
        assertTrue(last(console).endsWith("Void Protection: Disabled"));
        console("advancedspawn togglemessage");
        assertTrue(last(console).endsWith("Void Teleport Message: Disabled"));
        console("advancedspawn togglejointeleport");
        assertTrue(last(console).endsWith("Teleport on Join: Enabled"));

        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // saved fails the check.
        YamlConfiguration config = config();
        assertFalse(config.getBoolean("void-protection-enabled", true));
        assertFalse(config.getBoolean("void-message-enabled", true));
        assertTrue(config.getBoolean("spawn.teleport-on-join", false));
    }

    @Test
    void setPrefixIsSavedAndCarried() {
        start();
        List<String> console = server.getConsole().getMessages();

        console("advancedspawn setprefix &7[Spawn]");
        console("advancedspawn togglevoid");

        // The typed "&7[Spawn]" is stored with a trailing space, and the next reply shows it with
        // & turned into §.
        assertEquals("&7[Spawn] ", YamlConfiguration.loadConfiguration(dataFile("messages.yml")).getString("en.prefix"));
        assertTrue(last(console).startsWith("§7[Spawn] "));
        console("advancedspawn setprefix");
        assertTrue(last(console).contains("Usage: /advancedspawn setprefix <prefix>"));
    }

    @Test
    void setLangSwitchesToKnownLanguagesOnly() {
        start();
        List<String> console = server.getConsole().getMessages();

        console("advancedspawn setlang xx");
        assertTrue(last(console).contains("Language 'xx' not found! Available: de, en."));

        // After the switch, a toggle replies in German, which shows the language took effect at
        // once.
        console("advancedspawn setlang de");
        console("advancedspawn togglevoid");
        assertTrue(last(console).endsWith("Void-Schutz: Deaktiviert"));
        assertEquals("de", config().getString("language"));
    }

    @Test
    void tabCompletesForAdminsOnly() {
        start();
        server.join("Alice", true);
        server.join("Bob", false);

        // "t" matches exactly the three toggles, in this order; Bob, who is not op, gets nothing
        // even for an empty argument.
        assertEquals(List.of("togglevoid", "togglemessage", "togglejointeleport"),
                server.tabComplete(server.getPlayer("Alice"), "advancedspawn t"));
        assertEquals(List.of("de", "en"), server.tabComplete(server.getPlayer("Alice"), "advancedspawn setlang "));
        // With the default config, sety suggests the default min-y of -64.
        assertEquals(List.of("-64"), server.tabComplete(server.getPlayer("Alice"), "advancedspawn sety "));
        assertEquals(List.of(), server.tabComplete(server.getPlayer("Bob"), "advancedspawn "));
    }

    @Test
    void consoleAndPlayersWithoutPermissionAreTurnedAway() {
        start();
        server.join("Bob", false);
        List<String> console = server.getConsole().getMessages();

        // The console may not run the player commands, and Bob lacks permission for both a player
        // command and an admin sub-command.
        console("setspawn");
        assertTrue(last(console).contains("Only players can use this command!"));
        console("spawn");
        assertTrue(last(console).contains("Only players can use this command!"));
        as("Bob", "setspawn");
        assertTrue(last(messages("Bob")).contains("You don't have permission for that!"));
        as("Bob", "advancedspawn reload");
        assertTrue(last(messages("Bob")).contains("You don't have permission for that!"));
    }
}
