/*
 * Reads config.yml into fields on each load() and serves them through getters. Setters and toggles
 * change the field, write the same path back and save at once. Until load runs, the fields hold
 * Java defaults: a null spawn, zeros and false. load sets the message language first, so the
 * status lines it logs afterwards use that language.
 */
package de.selvano.advancedspawn.config;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {

    private final JavaPlugin plugin;
    private final MessageManager messages;

    /**
     * Null when neither the configured world nor any loaded world exists. SpawnCommand and the
     * warmup task check for null before teleporting.
     */
    private Location spawnLocation;
    private int minY;
    /**
     * Per-world overrides of the global minY, keyed by world name and rebuilt on every load.
     */
    private final Map<String, Integer> worldMinY = new HashMap<>();
    private boolean voidProtectionEnabled;
    private boolean voidMessageEnabled;
    private boolean teleportOnJoin;
    private boolean teleportOnFirstJoin;
    private int warmupSeconds;
    private boolean warmupCancelOnMove;
    private boolean warmupCancelOnDamage;
    private boolean updateCheckEnabled;

    public ConfigManager(JavaPlugin plugin, MessageManager messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void load() {
        FileConfiguration config = plugin.getConfig();

        // The configured language is lower-cased, so "EN" selects the "en" section.
        messages.setLanguage(config.getString("language", "en").toLowerCase());
        plugin.getLogger().info(messages.prefixedRaw("Language setting from config.yml: " + messages.getLanguage()));

        loadSpawnLocation();

        minY = config.getInt("min-y", -64);
        loadWorldOverrides(config);
        voidProtectionEnabled = config.getBoolean("void-protection-enabled", true);
        voidMessageEnabled = config.getBoolean("void-message-enabled", true);
        teleportOnJoin = config.getBoolean("spawn.teleport-on-join", false);
        teleportOnFirstJoin = config.getBoolean("spawn.teleport-on-first-join", false);
        // Negative values are clamped. Example: -5 becomes 0, which means the teleport is instant.
        warmupSeconds = Math.max(0, config.getInt("spawn-command.warmup-seconds", 0));
        warmupCancelOnMove = config.getBoolean("spawn-command.cancel-on-move", true);
        warmupCancelOnDamage = config.getBoolean("spawn-command.cancel-on-damage", true);
        updateCheckEnabled = config.getBoolean("update-check-enabled", true);

        // Logged after every field is read, so the lines show the values just loaded.
        logStatus("void-protection-status", "Void Protection: %status%", voidProtectionEnabled);
        plugin.getLogger().info(messages.prefixed("min-y-status", "Minimum Y-coordinate: %y%", "%y%", String.valueOf(minY)));
        logStatus("teleport-on-join-status", "Teleport on Join: %status%", teleportOnJoin);
        plugin.getLogger().info(messages.prefixed("language-status", "Current Language: %lang%", "%lang%", messages.getLanguage()));
        logStatus("update-check-status", "Update Checker: %status%", updateCheckEnabled);
    }

    private void loadWorldOverrides(FileConfiguration config) {
        // Clearing first means worlds removed from the file lose their override on reload.
        worldMinY.clear();
        ConfigurationSection worlds = config.getConfigurationSection("worlds");
        if (worlds == null) {
            return;
        }
        for (String worldName : worlds.getKeys(false)) {
            // Only integer values are taken. A world section with no min-y, or with text, is
            // skipped, and that world uses the global minY.
            if (worlds.isInt(worldName + ".min-y")) {
                worldMinY.put(worldName, worlds.getInt(worldName + ".min-y"));
            }
        }
        if (!worldMinY.isEmpty()) {
            plugin.getLogger().info(messages.prefixedRaw("Per-world min-y overrides: " + worldMinY));
        }
    }

    private void logStatus(String path, String fallback, boolean enabled) {
        plugin.getLogger().info(messages.prefixed(path, fallback, "%status%", status(enabled)));
    }

    /**
     * Returns the localized enabled or disabled text, with English fallbacks.
     */
    public String status(boolean enabled) {
        return enabled ? messages.get("status-enabled", "Enabled") : messages.get("status-disabled", "Disabled");
    }

    private void loadSpawnLocation() {
        FileConfiguration config = plugin.getConfig();
        String worldName = config.getString("spawn.world", "world");
        World world = Bukkit.getWorld(worldName);

        if (world != null) {
            // Missing keys default to x 0, y 64, z 0 and zero yaw and pitch. Yaw and pitch are
            // narrowed to float.
            spawnLocation = new Location(world,
                    config.getDouble("spawn.x", 0),
                    config.getDouble("spawn.y", 64),
                    config.getDouble("spawn.z", 0),
                    (float) config.getDouble("spawn.yaw", 0),
                    (float) config.getDouble("spawn.pitch", 0));
            plugin.getLogger().info(messages.prefixed("spawn-location-loaded", "Spawn Location loaded: %location%",
                    "%location%", spawnLocation.toString()));
            return;
        }

        plugin.getLogger().warning(messages.prefixed("spawn-world-not-found",
                "&cThe spawn world '%world%' specified in the configuration was not found!", "%world%", worldName));
        plugin.getLogger().warning(messages.prefixed("using-default-spawn",
                "&cUsing the spawn of the first loaded world instead."));

        // The fallback is not written to config.yml, so the next load tries the configured world
        // again.
        if (!Bukkit.getWorlds().isEmpty()) {
            spawnLocation = Bukkit.getWorlds().get(0).getSpawnLocation();
            plugin.getLogger().info(messages.prefixed("fallback-spawn-location", "Fallback Spawn Location: %location%",
                    "%location%", spawnLocation.toString()));
        } else {
            plugin.getLogger().severe(messages.prefixed("no-worlds-found",
                    "&4ERROR: No worlds found! Spawn location could not be set."));
            spawnLocation = null;
        }
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    /**
     * Requires a location with a world, since the world's name is stored. All six keys are written
     * and the file is saved once at the end.
     */
    public void setSpawnLocation(Location location) {
        this.spawnLocation = location;
        FileConfiguration config = plugin.getConfig();
        config.set("spawn.world", location.getWorld().getName());
        config.set("spawn.x", location.getX());
        config.set("spawn.y", location.getY());
        config.set("spawn.z", location.getZ());
        config.set("spawn.yaw", location.getYaw());
        config.set("spawn.pitch", location.getPitch());
        plugin.saveConfig();
    }

    public int getMinY() {
        return minY;
    }

    /**
     * Example: a global minY of -64 and worlds.nether.min-y of 0 give 0 for the world "nether" and
     * -64 for every other world. A null world gets the global value.
     */
    public int getMinY(World world) {
        return world == null ? minY : worldMinY.getOrDefault(world.getName(), minY);
    }

    /**
     * Changes only the global value. Per-world overrides still win for their own worlds.
     */
    public void setMinY(int minY) {
        this.minY = minY;
        set("min-y", minY);
    }

    public boolean isVoidProtectionEnabled() {
        return voidProtectionEnabled;
    }

    /**
     * Returns the new state so the caller can report it. Each toggle saves the file immediately.
     */
    public boolean toggleVoidProtection() {
        voidProtectionEnabled = !voidProtectionEnabled;
        set("void-protection-enabled", voidProtectionEnabled);
        return voidProtectionEnabled;
    }

    public boolean isVoidMessageEnabled() {
        return voidMessageEnabled;
    }

    public boolean toggleVoidMessage() {
        voidMessageEnabled = !voidMessageEnabled;
        set("void-message-enabled", voidMessageEnabled);
        return voidMessageEnabled;
    }

    public boolean isTeleportOnFirstJoin() {
        return teleportOnFirstJoin;
    }

    public int getWarmupSeconds() {
        return warmupSeconds;
    }

    public boolean isWarmupCancelOnMove() {
        return warmupCancelOnMove;
    }

    public boolean isWarmupCancelOnDamage() {
        return warmupCancelOnDamage;
    }

    public boolean isTeleportOnJoin() {
        return teleportOnJoin;
    }

    public boolean toggleTeleportOnJoin() {
        teleportOnJoin = !teleportOnJoin;
        set("spawn.teleport-on-join", teleportOnJoin);
        return teleportOnJoin;
    }

    public boolean isUpdateCheckEnabled() {
        return updateCheckEnabled;
    }

    /**
     * Unlike load, the language is stored and used exactly as given, without lower-casing. load
     * lower-cases it again on the next reload.
     */
    public void setLanguage(String language) {
        messages.setLanguage(language);
        set("language", language);
    }

    /**
     * Every call writes the whole config to disk, so several setters in a row save several times.
     */
    private void set(String path, Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }
}
