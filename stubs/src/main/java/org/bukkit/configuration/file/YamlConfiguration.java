// Stand-in for the Minecraft server's API (Bukkit): a configuration read from and written to YAML.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    private static Yaml yaml() {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opts.setIndent(2);
        opts.setAllowUnicode(true);
        opts.setSplitLines(false);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(opts), opts);
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toMap(this);
        return data.isEmpty() ? "" : yaml().dump(data);
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) out.put(key, toPlain(section.get(key, null)));
        return out;
    }

    private static Object toPlain(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) return v;
        if (v instanceof ConfigurationSection) return toMap((ConfigurationSection) v);
        if (v instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
            return out;
        }
        if (v instanceof Collection) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) out.add(toPlain(o));
            return out;
        }
        if (v instanceof Enum) return ((Enum<?>) v).name();
        // Other objects are saved as their toString text, whereas Bukkit writes
        // ConfigurationSerializable values as maps.
        return v.toString();
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException e) {
            // Bukkit throws InvalidConfigurationException here rather than IOException.
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new IOException("Top level of the YAML is not a map");
        for (String key : new ArrayList<>(getKeys(false))) set(key, null);
        if (data == null) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
            if (e.getValue() == null) continue;
            set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // A null file gives an empty configuration here, whereas Bukkit rejects null with
        // IllegalArgumentException.
        if (file == null || !file.isFile()) return config;
        try {
            config.load(file);
        } catch (IOException e) {
            // Bukkit logs failed loads at SEVERE, not WARNING.
            LOG.log(Level.WARNING, "Cannot load configuration from " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(reader)) {
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) > 0) sb.append(buf, 0, n);
            config.loadFromString(sb.toString());
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
