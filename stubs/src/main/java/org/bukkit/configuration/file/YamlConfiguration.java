// Stand-in for the server API's YamlConfiguration; snakeyaml reads and writes the YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /**
     * A missing file gives an empty configuration.
     *
     * @throws IllegalArgumentException when the file is not valid YAML or not a map of keys
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try {
            return load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not valid YAML or not a map of keys
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        StringWriter text = new StringWriter();
        try {
            reader.transferTo(text);
            return load(text.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static YamlConfiguration load(String text) {
        Object loaded;
        try {
            loaded = new Yaml().load(text);
        } catch (YAMLException e) {
            throw new IllegalArgumentException("Not valid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("The YAML is not a map of keys");
        }
        YamlConfiguration config = new YamlConfiguration();
        if (loaded != null) {
            config.values.putAll(copy((Map<?, ?>) loaded));
        }
        return config;
    }

    /**
     * Copies nested maps with their keys turned into strings, so that a key such as 1 is found
     * under "1".
     */
    private static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(String.valueOf(key), value instanceof Map<?, ?> nested ? copy(nested) : value));
        return result;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(values);
    }
}
