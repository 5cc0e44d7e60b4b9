/*
 * Looks up chat and log texts by language and path. It reads the messages.yml in the data folder
 * first, then the copy bundled in the plugin jar, then a default from the caller. Placeholders are
 * replaced in pairs, the prefix message is put in front and & colour codes are converted. load
 * must run before any lookup, because both configurations start out null.
 */
package de.selvano.advancedspawn.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageManager {

    private static final String DEFAULT_PREFIX = "&8[&aAdvancedSpawn&8] &7";

    private final JavaPlugin plugin;
    private final File file;

    private YamlConfiguration messages;
    private YamlConfiguration bundledMessages;
    /**
     * Used as the top-level section key in both message files.
     */
    private String language = "en";

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
    }

    public void saveDefaults() {
        // The bundled file is copied only when none exists, so edits on disk are kept.
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
            plugin.getLogger().info("Default messages.yml created.");
        }
    }

    public void load() {
        try {
            messages = YamlConfiguration.loadConfiguration(file);
            plugin.getLogger().info("Messages loaded successfully from messages.yml.");
        } catch (IllegalArgumentException e) {
            plugin.getLogger().severe("ERROR: messages.yml could not be loaded! Check the file format. " + e.getMessage());
            messages = new YamlConfiguration();
            plugin.getLogger().severe("Using an empty message configuration. Messages might not display correctly.");
        }
        // The bundled copy is loaded even when the disk file failed to load, so lookups can still
        // find its text.
        bundledMessages = loadBundled();
    }

    private YamlConfiguration loadBundled() {
        try (InputStream in = plugin.getResource("messages.yml")) {
            if (in == null) {
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the bundled messages.yml: " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    public String get(String path, String fallback, String... replacements) {
        // Example: language "de" and path "teleported" read the key "de.teleported".
        String fullPath = language + "." + path;
        String message = messages.getString(fullPath);
        // A translation missing from an outdated on-disk messages.yml should still
        // fall back to the bundled message instead of the hard-coded default.
        if (message == null) {
            message = bundledMessages.getString(fullPath, fallback);
        }
        // Replacements come as placeholder and value pairs, and an odd trailing element is
        // ignored. Example: ("%y%", "-64") turns "Minimum Y-coordinate: %y%" into "Minimum
        // Y-coordinate: -64".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return message;
    }

    public String prefixed(String path, String fallback, String... replacements) {
        // The prefix is looked up in the current language too. Colour codes are converted after
        // joining, so codes in both parts are translated.
        return color(getPrefix() + get(path, fallback, replacements));
    }

    public String prefixedRaw(String text) {
        return color(getPrefix() + text);
    }

    public String getPrefix() {
        return get("prefix", DEFAULT_PREFIX);
    }

    public boolean hasLanguage(String language) {
        // A language counts as present if either file has a top-level section with that name.
        return messages.contains(language) || bundledMessages.contains(language);
    }

    public List<String> getAvailableLanguages() {
        // The TreeSet merges both key sets without duplicates and sorts them alphabetically.
        // List.copyOf returns an unmodifiable list.
        Set<String> languages = new TreeSet<>(messages.getKeys(false));
        languages.addAll(bundledMessages.getKeys(false));
        return List.copyOf(languages);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPrefix(String prefix) throws IOException {
        // Changes only the on-disk file, under the current language. An IOException from saving
        // reaches the caller.
        messages.set(language + ".prefix", prefix);
        messages.save(file);
    }

    public static String color(String text) {
        // Turns '&' followed by a colour or format code into Bukkit's section-sign form.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
