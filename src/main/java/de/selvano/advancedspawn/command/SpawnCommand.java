/*
 * Handles the spawn command for players. Console senders, players without the spawn permission and
 * the case where no spawn location is loaded are each turned away with a prefixed message.
 * Otherwise the command either starts the plugin's warmup or teleports at once through the
 * plugin's scheduler.
 */
package de.selvano.advancedspawn.command;

import de.selvano.advancedspawn.AdvancedSpawn;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class SpawnCommand implements CommandExecutor {

    private final AdvancedSpawn plugin;

    public SpawnCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Returning true in every branch means Bukkit never shows the command's usage text, even
        // after a rejection.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().prefixed("no-console", "&cOnly players can use this command!"));
            return true;
        }

        if (!player.hasPermission("advancedspawn.spawn")) {
            player.sendMessage(plugin.getMessages().prefixed("no-permission", "&cYou don't have permission for that!"));
            return true;
        }

        if (plugin.getConfigManager().getSpawnLocation() == null) {
            player.sendMessage(plugin.getMessages().prefixed("no-spawn", "&cNo spawn has been set yet! Use /setspawn."));
            return true;
        }

        int warmup = plugin.getConfigManager().getWarmupSeconds();
        // A warmup of 0 or the bypass permission skips the delay. ConfigManager clamps negative
        // values to 0. Example: a warmup of 3 for a player without the bypass calls start(player,
        // 3).
        if (warmup > 0 && !player.hasPermission("advancedspawn.bypass.warmup")) {
            plugin.getWarmup().start(player, warmup);
        } else {
            plugin.getScheduler().teleport(player, plugin.getConfigManager().getSpawnLocation());
            player.sendMessage(plugin.getMessages().prefixed("teleported", "&aYou have been teleported to spawn!"));
        }
        return true;
    }
}
