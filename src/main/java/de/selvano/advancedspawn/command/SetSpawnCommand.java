/*
 * Lets a player holding advancedspawn.setspawn store their current position as the spawn. It
 * confirms the change, logs it with the full location, then warns when that point lies below the
 * void-protection minimum Y of its world. Console senders are refused, since they have no location
 * to use.
 */
package de.selvano.advancedspawn.command;

import de.selvano.advancedspawn.AdvancedSpawn;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class SetSpawnCommand implements CommandExecutor {

    private final AdvancedSpawn plugin;

    public SetSpawnCommand(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        if (sender instanceof Player player) {
            if (!player.hasPermission("advancedspawn.setspawn")) {
                player.sendMessage(plugin.getMessages().prefixed("no-permission", "&cYou don't have permission for that!"));
                return true;
            }
            // The full location is stored, including world, yaw and pitch, so players later arrive
            // facing the same way.
            Location location = player.getLocation();
            plugin.getConfigManager().setSpawnLocation(location);
            player.sendMessage(plugin.getMessages().prefixed("spawn-set", "&aSpawn has been set!"));
            plugin.getLogger().info(plugin.getMessages().prefixedRaw(
                    player.getName() + plugin.getMessages().get("spawn-set-log", " has set the spawn to %location%.",
                            "%location%", location.toString())
            ));
            // The warning runs after saving, so a spawn below the minimum Y is still stored; the
            // player is only told about it.
            warnIfInsideVoidZone(player, location);
            return true;
        }
        sender.sendMessage(plugin.getMessages().prefixed("no-console", "&cOnly players can use this command!"));
        return true;
    }

    private void warnIfInsideVoidZone(Player player, Location location) {
        // The minimum Y is read per world. Example: with min-y 0, a spawn at Y -10 triggers the
        // warning, while one at Y 0 does not, because the comparison is >=.
        int minY = plugin.getConfigManager().getMinY(location.getWorld());
        // While void protection is off, no warning is given, whatever the height.
        if (!plugin.getConfigManager().isVoidProtectionEnabled() || location.getY() >= minY) {
            return;
        }
        player.sendMessage(plugin.getMessages().prefixed("spawn-below-min-y",
                "&cWarning: this spawn is below min-y (&e%y%&c). Void protection cannot use it - raise the spawn or lower min-y with /advancedspawn sety.",
                "%y%", String.valueOf(minY)));
        plugin.getLogger().warning(plugin.getMessages().prefixedRaw(
                "Spawn was set below min-y (" + minY + "). Void protection is disabled in practice until this is fixed."
        ));
    }
}
