package de.selvano.advancedspawn.listener;

import de.selvano.advancedspawn.AdvancedSpawn;
import de.selvano.advancedspawn.config.ConfigManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Listener responsible for teleporting players to the configured spawn location.
 * <p>
 * All teleports are executed through the plugin's scheduler.
 * </p>
 */
public final class SpawnListener implements Listener {

    /** Minimum delay between repeated misconfiguration warnings to avoid console spam. */
    private static final long MISCONFIG_WARNING_INTERVAL_MILLIS = 60_000L;

    private final AdvancedSpawn plugin;

    /** Timestamp of the last misconfiguration warning. */
    private long lastMisconfigWarning;

    /** Players currently being teleported out of the void (deduplicates repeated move events). */
    private final Set<UUID> pendingVoidTeleports = ConcurrentHashMap.newKeySet();

    /**
     * Creates a new SpawnListener bound to the given plugin instance.
     *
     * @param plugin the owning plugin; must not be null
     */
    public SpawnListener(final AdvancedSpawn plugin) {
        this.plugin = plugin;
    }

    /**
     * Teleports players back to the configured spawn when they fall below the
     * configured minimum height ("min y"), so they never end up in the void.
     * <p>
     * The configuration and spawn location are read on each move event.
     * <p>
     * Only downward movement that actually crosses the threshold triggers a
     * teleport, and a single-flight guard keeps a player from being teleported
     * multiple times before their new position is applied.
     *
     * @param event the PlayerMoveEvent
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(final PlayerMoveEvent event) {
        final ConfigManager config = this.plugin.getConfigManager();
        if (!config.isVoidProtectionEnabled()) {
            return;
        }

        final Location to = event.getTo();
        if (to == null) {
            return;
        }

        // Only react to movement that goes down at least one block.
        final Location from = event.getFrom();
        // Block Y is compared rather than exact Y, so jitter within one block or a sub-block drop
        // never reaches the height check; falling from Y 64.9 to 64.1 stays in block 64 and is
        // skipped.
        if (from.getBlockY() <= to.getBlockY()) {
            return;
        }

        // Min y is looked up for the destination world, so each world can have its own threshold.
        final int minY = config.getMinY(to.getWorld());
        // Landing exactly on min y counts as safe; only positions strictly below it trigger a
        // teleport.
        if (to.getY() >= minY) {
            return;
        }

        final Player player = event.getPlayer();
        // A null spawn is not fatal: the player is told and stays where they are, and the console
        // warning is throttled.
        final Location spawn = config.getSpawnLocation();

        if (spawn == null) {
            warnMisconfigured("void-protection-no-spawn-log",
                    "&cVoid protection is active, but the spawn is not set! "
                            + "Player could not be teleported.");
            player.sendMessage(this.plugin.getMessages().prefixed("no-spawn",
                    "&cNo spawn has been set yet! Use /setspawn."));
            return;
        }

        // The spawn itself must sit above min y, otherwise teleporting back would loop.
        if (spawn.getY() < config.getMinY(spawn.getWorld())) {
            warnMisconfigured("void-protection-spawn-too-low-log",
                    "&cVoid protection is active, but the spawn is below min-y! "
                            + "Teleporting would loop, so the player was left alone. "
                            + "Fix the spawn or min-y.");
            return;
        }

        // Single-flight guard: without it the move event fired mid-teleport would
        // teleport the player again, piling up requests while Y is still below min y.
        if (!this.pendingVoidTeleports.add(player.getUniqueId())) {
            return;
        }

        // Fall distance is reset before the teleport so that fall damage built up in the void does
        // not apply after arriving at spawn.
        player.setFallDistance(0F);
        // The guard is released in whenComplete, so it clears on both success and failure and a
        // failed teleport cannot block the player for good.
        this.plugin.getScheduler().teleport(player, spawn)
                .whenComplete((moved, error) -> pendingVoidTeleports.remove(player.getUniqueId()));

        // The message is sent as soon as the teleport is requested, before it has finished.
        if (config.isVoidMessageEnabled()) {
            player.sendMessage(this.plugin.getMessages().prefixed("void-teleport",
                    "&cYou fell too deep! Teleported back to spawn."));
        }
    }

    /**
     * Logs a misconfiguration warning at most once per
     * {@link #MISCONFIG_WARNING_INTERVAL_MILLIS}, because move events fire very
     * often and would otherwise spam the console.
     *
     * @param key      localization key for the warning text
     * @param fallback English default for the warning text
     */
    private void warnMisconfigured(final String key, final String fallback) {
        final long now = System.currentTimeMillis();
        // Both warning kinds share one timestamp, so a warning of one kind also suppresses the
        // other for the interval. The first call always logs because the timestamp starts at zero.
        if (now - this.lastMisconfigWarning < MISCONFIG_WARNING_INTERVAL_MILLIS) {
            return;
        }
        this.lastMisconfigWarning = now;
        this.plugin.getLogger().warning(this.plugin.getMessages().prefixed(key, fallback));
    }

    /**
     * Handles {@link PlayerJoinEvent} to teleport players to spawn when
     * teleport on join (or on first join, for new players) is enabled. Also
     * notifies operators/staff of available plugin updates.
     *
     * @param event the PlayerJoinEvent
     */
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        final ConfigManager config = this.plugin.getConfigManager();
        final Player player = event.getPlayer();

        // A plain teleport on join takes precedence; the first-join option only matters when it is
        // off. hasPlayedBefore is false only on a player's first join.
        if (config.isTeleportOnJoin() || (config.isTeleportOnFirstJoin() && !player.hasPlayedBefore())) {
            if (config.getSpawnLocation() != null) {
                // The teleport is scheduled and its outcome is not awaited, so the message below
                // is sent even if the teleport later fails.
                this.plugin.getScheduler().teleport(player, config.getSpawnLocation());
                player.sendMessage(
                        this.plugin.getMessages().prefixed("teleported-on-join",
                                "&aYou have been teleported to spawn upon joining!"));
            } else {
                // This log is not throttled because join events are far less frequent than move
                // events.
                this.plugin.getLogger().warning(this.plugin.getMessages().prefixed(
                        "teleport-on-join-no-spawn-log",
                        "&cTeleport on Join is enabled, but the spawn is not set! "
                                + "Player could not be teleported."));
                player.sendMessage(this.plugin.getMessages().prefixed("no-spawn",
                        "&cNo spawn has been set yet! Use /setspawn."));
            }
        }

        // Notify operators and staff about available updates (uses the cached result
        // while it is fresh, otherwise triggers a background re-fetch).
        if (config.isUpdateCheckEnabled()
                && (player.isOp() || player.hasPermission("advancedspawn.update"))) {
            this.plugin.getUpdateChecker().notifyIfUpdateAvailable(player);
        }
    }
}
