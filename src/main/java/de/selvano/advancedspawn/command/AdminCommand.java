/*
 * Handles /advancedspawn. With no arguments anyone gets the help list; otherwise the sender needs
 * advancedspawn.admin and the first argument picks a subcommand, matched case-insensitively. Each
 * subcommand changes state through ConfigManager or MessageManager. It then replies to the sender
 * with a prefixed localized message and writes a log line that starts with the sender's name.
 * Message text comes from MessageManager keys with the English fallback given inline, and
 * %placeholder% tokens are passed as trailing key/value pairs. Tab completion offers subcommand
 * names, language codes or the current minimum Y, and offers nothing to senders without the
 * permission.
 */
package de.selvano.advancedspawn.command;

import de.selvano.advancedspawn.AdvancedSpawn;
import de.selvano.advancedspawn.config.MessageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * One help line: the message key and the English fallback used when that key is absent.
     */
    private record HelpEntry(String command, String key, String fallback) {
    }

    /**
     * The order of this list is the order in which sendHelp sends the lines, after the title.
     */
    private static final List<HelpEntry> HELP_ENTRIES = List.of(
            new HelpEntry("/setspawn", "help-setspawn", "&e/setspawn &7- Sets the spawn point at your current location."),
            new HelpEntry("/spawn", "help-spawn", "&e/spawn &7- Teleports you to the set spawn point."),
            new HelpEntry("/advancedspawn reload", "help-reload", "&e/advancedspawn reload &7- Reloads the plugin's configuration."),
            new HelpEntry("/advancedspawn sety", "help-sety", "&e/advancedspawn sety <y> &7- Sets the minimum Y-coordinate for void protection."),
            new HelpEntry("/advancedspawn togglevoid", "help-togglevoid", "&e/advancedspawn togglevoid &7- Toggles void protection on or off."),
            new HelpEntry("/advancedspawn togglemessage", "help-togglemessage", "&e/advancedspawn togglemessage &7- Toggles the void teleport message on or off."),
            new HelpEntry("/advancedspawn togglejointeleport", "help-togglejointeleport", "&e/advancedspawn togglejointeleport &7- Toggles automatic teleportation on join on or off."),
            new HelpEntry("/advancedspawn setprefix", "help-setprefix", "&e/advancedspawn setprefix <prefix> &7- Sets the prefix for all plugin messages."),
            new HelpEntry("/advancedspawn setlang", "help-setlang", "&e/advancedspawn setlang <language> &7- Sets the plugin language (e.g. en, de)."),
            new HelpEntry("/advancedspawn checkupdate", "help-checkupdate", "&e/advancedspawn checkupdate &7- Checks for new plugin updates.")
    );

    /**
     * Names offered by tab completion; they match the cases of the switch in onCommand, so a
     * suggestion is always a name the command accepts.
     */
    private static final List<String> SUB_COMMANDS = List.of(
            "reload", "sety", "togglevoid", "togglemessage", "togglejointeleport",
            "setprefix", "setlang", "checkupdate"
    );

    private final AdvancedSpawn plugin;

    public AdminCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Help is checked before permission, so players without advancedspawn.admin still see the
        // full help list.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        if (!sender.hasPermission("advancedspawn.admin")) {
            sender.sendMessage(plugin.getMessages().prefixed("no-permission", "&cYou don't have permission for that!"));
            return true;
        }

        // Locale.ROOT lowercasing makes "RELOAD" match regardless of the server's default locale.
        // Unknown names fall back to help, and true is always returned, so Bukkit never prints the
        // usage text from plugin.yml.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> reload(sender);
            case "sety" -> setMinY(sender, args);
            case "togglevoid" -> toggleVoid(sender);
            case "togglemessage" -> toggleVoidMessage(sender);
            case "togglejointeleport" -> toggleJoinTeleport(sender);
            case "setprefix" -> setPrefix(sender, args);
            case "setlang" -> setLanguage(sender, args);
            // The sender is passed so that the update result can be reported back to whoever
            // asked.
            case "checkupdate" -> plugin.getUpdateChecker().check(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                                String @NotNull [] args) {
        if (!sender.hasPermission("advancedspawn.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            // Example: typing "to" returns togglevoid, togglemessage and togglejointeleport.
            return matching(SUB_COMMANDS, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("setlang")) {
            return matching(plugin.getMessages().getAvailableLanguages(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("sety")) {
            // Suggests only the current stored value, unfiltered by what has been typed, as a hint
            // for the argument.
            return List.of(String.valueOf(plugin.getConfigManager().getMinY()));
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix filter that keeps each candidate's own casing; an empty prefix
     * returns every candidate, in the order given.
     */
    private List<String> matching(List<String> candidates, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private void reload(CommandSender sender) {
        // config.yml is reread from disk before the managers load, so they see the file's current
        // contents rather than the cached ones.
        plugin.reloadConfig();
        plugin.getMessages().load();
        plugin.getConfigManager().load();
        sender.sendMessage(plugin.getMessages().prefixed("reloaded", "&aConfiguration reloaded!"));
        // The sender name goes first and the localized suffix is appended, e.g. a player named
        // Alex yields "Alex has reloaded the configuration."
        plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                sender.getName() + plugin.getMessages().get("config-reloaded-log", " has reloaded the configuration.")
        ));
    }

    private void setMinY(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessages().prefixed("sety-usage", "&cUsage: /advancedspawn sety <y-coordinate>"));
            return;
        }

        int minY;
        try {
            // parseInt accepts negatives such as "-64" but rejects decimals like "64.5" and values
            // beyond the int range like "3000000000". Both of those reach the invalid-number
            // branch and leave the stored value unchanged.
            minY = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessages().prefixed("invalid-number", "&cInvalid number! Please enter an integer."));
            plugin.getLogger().warning(plugin.getMessages().prefixedRaw(
                    sender.getName() + plugin.getMessages().get("invalid-y-log", " tried to set an invalid Y-coordinate: %y%", "%y%", args[1])
            ));
            return;
        }

        plugin.getConfigManager().setMinY(minY);
        sender.sendMessage(plugin.getMessages().prefixed("min-y-set", "&aMinimum Y-coordinate set to &e%y%&a!", "%y%", String.valueOf(minY)));
        plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                sender.getName() + plugin.getMessages().get("min-y-set-log", " has set the minimum Y-coordinate to %y%.", "%y%", String.valueOf(minY))
        ));
    }

    private void toggleVoid(CommandSender sender) {
        // The toggle returns the new state, and status turns it into the word shown to the sender
        // and in the log, so both report the same value.
        String status = plugin.getConfigManager().status(plugin.getConfigManager().toggleVoidProtection());
        sender.sendMessage(plugin.getMessages().prefixed("void-toggle", "&7Void Protection: %status%", "%status%", status));
        plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                sender.getName() + plugin.getMessages().get("void-toggle-log", " has %status% void protection.", "%status%", status)
        ));
    }

    private void toggleVoidMessage(CommandSender sender) {
        String status = plugin.getConfigManager().status(plugin.getConfigManager().toggleVoidMessage());
        sender.sendMessage(plugin.getMessages().prefixed("void-message-toggle", "&7Void Teleport Message: %status%", "%status%", status));
        plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                sender.getName() + plugin.getMessages().get("void-message-toggle-log", " has %status% the void teleport message.", "%status%", status)
        ));
    }

    private void toggleJoinTeleport(CommandSender sender) {
        String status = plugin.getConfigManager().status(plugin.getConfigManager().toggleTeleportOnJoin());
        sender.sendMessage(plugin.getMessages().prefixed("teleport-on-join-toggle", "&7Teleport on Join: %status%", "%status%", status));
        plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                sender.getName() + plugin.getMessages().get("teleport-on-join-toggle-log", " has %status% teleport on join.", "%status%", status)
        ));
    }

    private void setPrefix(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessages().prefixed("setprefix-usage", "&cUsage: /advancedspawn setprefix <prefix>"));
            return;
        }

        // All words after the subcommand are joined with single spaces, so a multi-word prefix
        // works. Example: "setprefix &8[ &bSpawn &8]" gives "&8[ &bSpawn &8]".
        String newPrefix = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // A trailing space is appended when missing, so the prefix stays separated from the
        // message text that follows it.
        if (!newPrefix.endsWith(" ")) {
            newPrefix = newPrefix + " ";
        }

        try {
            plugin.getMessages().setPrefix(newPrefix);
        } catch (IOException e) {
            plugin.getLogger().severe("ERROR: messages.yml could not be saved! " + e.getMessage());
            sender.sendMessage(plugin.getMessages().prefixed("error-saving-prefix", "&cError saving prefix. Check console."));
            return;
        }

        sender.sendMessage(plugin.getMessages().prefixed("prefix-set", "&aPrefix set to &e%prefix%&a!", "%prefix%", newPrefix));
        plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                sender.getName() + plugin.getMessages().get("prefix-set-log", " has set the plugin prefix to '%prefix%'.", "%prefix%", newPrefix)
        ));
    }

    private void setLanguage(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getMessages().prefixed("setlang-usage", "&cUsage: /advancedspawn setlang <language>"));
            return;
        }

        // Lowercased before validation, so "DE" is checked and stored as "de"; nothing is stored
        // unless hasLanguage accepts it.
        String newLanguage = args[1].toLowerCase(Locale.ROOT);
        if (!plugin.getMessages().hasLanguage(newLanguage)) {
            sender.sendMessage(plugin.getMessages().prefixed("language-not-found",
                    "&cLanguage '%lang%' not found! Available: %languages%.",
                    "%lang%", newLanguage,
                    "%languages%", String.join(", ", plugin.getMessages().getAvailableLanguages())));
            plugin.getLogger().warning(plugin.getMessages().prefixedRaw(
                    sender.getName() + plugin.getMessages().get("invalid-language-log", " tried to set an invalid language: %lang%", "%lang%", newLanguage)
            ));
            return;
        }

        plugin.getConfigManager().setLanguage(newLanguage);
        sender.sendMessage(plugin.getMessages().prefixed("language-set", "&aPlugin language set to &e%lang%&a!", "%lang%", newLanguage));
        plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                sender.getName() + plugin.getMessages().get("language-set-log", " has set the plugin language to '%lang%'.", "%lang%", newLanguage)
        ));
    }

    /**
     * Help lines are coloured but not prefixed, unlike the other replies, with the title sent
     * first.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(MessageManager.color(plugin.getMessages().get("help-title", "&6&lAdvancedSpawn Help")));
        for (HelpEntry entry : HELP_ENTRIES) {
            sender.sendMessage(MessageManager.color(plugin.getMessages().get(entry.key(), entry.fallback())));
        }
    }
}
