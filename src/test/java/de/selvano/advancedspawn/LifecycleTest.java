/*
 * Checks startup, shutdown and failure handling: the resources written on enable and the status
 * lines logged, a warmup left pending at disable, a spawn world that does not exist, and a
 * messages file that cannot be parsed.
 */
package de.selvano.advancedspawn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {

    @Test
    void enableWritesResourcesAndLogsStatus() {
        start();

        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("messages.yml").isFile());
        assertTrue(anyContains(server.getLog(), "Void Protection: Enabled"));
        assertTrue(anyContains(server.getLog(), "Minimum Y-coordinate: -64"));
        assertTrue(anyContains(server.getLog(), "AdvancedSpawn successfully enabled!"));
    }

    @Test
    void pendingWarmupDoesNotFireAfterDisable() throws Exception {
        start();
        configure("spawn-command.warmup-seconds", 1);
        server.join("Alice", false);
        server.move("Alice", 5.5, 64, 5.5, null);
        as("Alice", "spawn");

        // A one-second warmup is 20 ticks, so waiting 30 ticks after disabling shows the scheduled
        // teleport was dropped rather than delayed.
        server.disablePlugins();
        server.waitTicks(30);

        assertAt("Alice", 5.5, 64, 5.5);
        assertFalse(anyContains(messages("Alice"), "teleported to spawn"));
    }

    @Test
    void missingSpawnWorldFallsBackToFirstWorld() throws Exception {
        start();
        configure("spawn.world", "lost");
        server.join("Alice", false);
        server.move("Alice", 5.5, 64, 5.5, null);

        as("Alice", "spawn");

        assertTrue(anyContains(server.getLog(), "The spawn world 'lost' specified in the configuration was not found!"));
        // With "lost" missing, Alice lands on the first world's own spawn location, and the
        // plug-in logs the missing name.
        assertAt("Alice", 0.5, 64, 0.5);
    }

    @Test
    void invalidMessagesFileStillGivesBundledTexts() throws Exception {
        start();
        console("advancedspawn setlang de");
        // The file is broken after German was chosen, so the German reload reply shows the bundled
        // texts filled in.
        Files.writeString(dataFile("messages.yml").toPath(), "de: [unclosed");

        console("advancedspawn reload");

        assertTrue(anyContains(server.getLog(), "messages.yml could not be loaded"));
        assertTrue(last(server.getConsole().getMessages()).contains("Konfiguration neu geladen!"));
    }
}
