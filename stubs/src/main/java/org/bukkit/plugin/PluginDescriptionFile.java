// Stand-in for the server API's PluginDescriptionFile: what plugin.yml says of a plug-in.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<?, ?> yaml;

    /**
     * Reads plugin.yml; name, version and main must be there. Its keys are read as written, since
     * permission names hold dots.
     */
    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("version") == null
                || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
        yaml = map;
    }

    public String getName() {
        return yaml.get("name").toString();
    }

    public String getVersion() {
        return yaml.get("version").toString();
    }

    public String getMain() {
        return yaml.get("main").toString();
    }

    public Set<String> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> commands ? Set.copyOf(commands.keySet().stream()
                .map(String::valueOf).toList()) : Set.of();
    }

    /**
     * Returns the permission's default (true, false, op or not op) as written, "op" when the
     * permission is declared without one, and null when plugin.yml does not declare it.
     */
    public String getPermissionDefault(String permission) {
        if (!(yaml.get("permissions") instanceof Map<?, ?> permissions) || !permissions.containsKey(permission)) {
            return null;
        }
        Object declared = permissions.get(permission);
        Object value = declared instanceof Map<?, ?> map ? map.get("default") : null;
        return value == null ? "op" : value.toString();
    }
}
