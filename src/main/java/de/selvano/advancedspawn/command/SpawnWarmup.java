/*
 * Delays a spawn teleport for each player and drops it when the player moves, takes damage or
 * quits. start records where the player stood in a map keyed by UUID and schedules a task. The
 * event handlers remove that entry, and the task teleports only if its own entry is still there.
 */
package de.selvano.advancedspawn.command;

import de.selvano.advancedspawn.AdvancedSpawn;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class SpawnWarmup implements Listener {

    private final AdvancedSpawn plugin;
    /**
     * Maps a player's UUID to the location where their current warmup began. The delayed task and
     * the event handlers both read and remove entries here.
     */
    private final Map<UUID, Location> pending = new ConcurrentHashMap<>();

    public SpawnWarmup(AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    public void start(Player player, int seconds) {
        UUID uuid = player.getUniqueId();
        Location start = player.getLocation();
        // Calling start again replaces the earlier entry, so only the newest warmup for a player
        // can still fire.
        pending.put(uuid, start);
        player.sendMessage(plugin.getMessages().prefixed("warmup-started",
                "&7Teleporting in &e%seconds% &7seconds, don't move.", "%seconds%", String.valueOf(seconds)));

        // The delay is in ticks at 20 per second, so 5 seconds gives 100 ticks.
        plugin.getScheduler().runAtEntityLater(player, () -> {
            // The entry must still hold this exact start object; remove(key, value) compares by
            // value, so a newer warmup from the same spot is told apart by identity first. A
            // cancelled or replaced warmup therefore does nothing. The spawn is read again when
            // the task runs, so a spawn set during the warmup is used.
            if (pending.get(uuid) != start || !pending.remove(uuid, start) || !player.isOnline()) return;
            Location spawn = plugin.getConfigManager().getSpawnLocation();
            if (spawn == null) return;
            plugin.getScheduler().teleport(player, spawn);
            player.sendMessage(plugin.getMessages().prefixed("teleported", "&aYou have been teleported to spawn!"));
        }, seconds * 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location start = pending.get(event.getPlayer().getUniqueId());
        if (start == null || !plugin.getConfigManager().isWarmupCancelOnMove()) return;
        Location to = event.getTo();
        // Only a change of block coordinates cancels. Turning the head or moving within the same
        // block keeps the warmup.
        if (to != null && (to.getBlockX() != start.getBlockX() || to.getBlockY() != start.getBlockY()
                || to.getBlockZ() != start.getBlockZ())) {
            cancel(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && pending.containsKey(player.getUniqueId())
                && plugin.getConfigManager().isWarmupCancelOnDamage()) {
            cancel(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }

    private void cancel(Player player) {
        // The message is sent only when an entry was actually removed, so a burst of move or
        // damage events produces one notice.
        if (pending.remove(player.getUniqueId()) != null) {
            player.sendMessage(plugin.getMessages().prefixed("warmup-cancelled", "&cTeleport cancelled."));
        }
    }
}
