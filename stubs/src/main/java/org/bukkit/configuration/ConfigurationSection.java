// Stand-in for the Minecraft server's API (Bukkit): a section of a configuration, addressed by dotted paths.
package org.bukkit.configuration;

import org.bukkit.configuration.file.FileConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    protected ConfigurationSection() {
        this(null, "");
    }

    private ConfigurationSection(FileConfiguration root, String path) {
        this.root = root;
        this.path = path;
    }

    private FileConfiguration root() {
        if (root != null) return root;
        return this instanceof FileConfiguration ? (FileConfiguration) this : null;
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    private Object getOwn(String p) {
        // A null path gives null here, unlike Bukkit, which throws an IllegalArgumentException.
        if (p == null) return null;
        if (p.isEmpty()) return this;
        ConfigurationSection s = this;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            Object o = s.map.get(p.substring(0, i));
            if (!(o instanceof ConfigurationSection)) return null;
            s = (ConfigurationSection) o;
            p = p.substring(i + 1);
        }
        return s.map.get(p);
    }

    private FileConfiguration defaults() {
        FileConfiguration r = root();
        FileConfiguration d = r == null ? null : r.getDefaults();
        return d == r ? null : d;
    }

    public Object get(String path) {
        Object v = getOwn(path);
        if (v != null || path == null) return v;
        FileConfiguration d = defaults();
        return d == null ? null : d.get(fullPath(path));
    }

    public Object get(String path, Object def) {
        Object v = getOwn(path);
        return v != null ? v : def;
    }

    public void set(String path, Object value) {
        ConfigurationSection s = this;
        String p = path;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            String key = p.substring(0, i);
            Object o = s.map.get(key);
            if (!(o instanceof ConfigurationSection)) {
                if (value == null) return;
                o = new ConfigurationSection(root(), s.fullPath(key));
                s.map.put(key, o);
            }
            s = (ConfigurationSection) o;
            p = p.substring(i + 1);
        }
        if (value == null) s.map.remove(p);
        else s.map.put(p, s.convert(p, value));
    }

    private Object convert(String key, Object value) {
        if (value instanceof ConfigurationSection) {
            ConfigurationSection src = (ConfigurationSection) value;
            if (src == this) return value;
            ConfigurationSection sec = new ConfigurationSection(root(), fullPath(key));
            for (Map.Entry<String, Object> e : src.map.entrySet()) sec.map.put(e.getKey(), sec.convert(e.getKey(), e.getValue()));
            return sec;
        }
        // Maps passed to set become nested sections here, unlike Bukkit's set, which stores the
        // Map itself.
        if (value instanceof Map) {
            ConfigurationSection sec = new ConfigurationSection(root(), fullPath(key));
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) sec.set(String.valueOf(e.getKey()), e.getValue());
            }
            return sec;
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = getOwn(path);
        if (v instanceof ConfigurationSection) return (ConfigurationSection) v;
        if (v != null || path == null) return null;
        FileConfiguration d = defaults();
        return d == null ? null : d.getConfigurationSection(fullPath(path));
    }

    public boolean isConfigurationSection(String path) {
        return getConfigurationSection(path) != null;
    }

    /**
     * Only scalars become strings here, so a list or section gives null, unlike Bukkit's
     * getString, which returns the toString of any non-null value.
     */
    private static String asString(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character ? v.toString() : null;
    }

    public String getString(String path) {
        return asString(get(path));
    }

    public String getString(String path, String def) {
        String s = asString(get(path, null));
        return s != null ? s : def;
    }

    /**
     * Numeric strings are parsed here and in asLong, so "5" reads as 5, unlike Bukkit's getInt,
     * getLong and getDouble, which give the default for anything but a Number.
     */
    private static Double asDouble(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Long asLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                Double d = asDouble(v);
                return d == null ? null : d.longValue();
            }
        }
        return null;
    }

    public int getInt(String path) {
        return getInt0(get(path), 0);
    }

    public int getInt(String path, int def) {
        return getInt0(get(path, null), def);
    }

    private static int getInt0(Object v, int def) {
        if (v instanceof Number) return ((Number) v).intValue();
        Long l = asLong(v);
        return l == null ? def : l.intValue();
    }

    public long getLong(String path) {
        Long l = asLong(get(path));
        return l == null ? 0L : l;
    }

    public long getLong(String path, long def) {
        Long l = asLong(get(path, null));
        return l == null ? def : l;
    }

    public double getDouble(String path) {
        Double d = asDouble(get(path));
        return d == null ? 0.0 : d;
    }

    public double getDouble(String path, double def) {
        Double d = asDouble(get(path, null));
        return d == null ? def : d;
    }

    /**
     * "true" and "false" strings count here in any case, unlike Bukkit's getBoolean, which accepts
     * only a Boolean.
     */
    private static Boolean asBoolean(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return null;
    }

    public boolean getBoolean(String path) {
        Boolean b = asBoolean(get(path));
        return b != null && b;
    }

    public boolean getBoolean(String path, boolean def) {
        Boolean b = asBoolean(get(path, null));
        return b == null ? def : b;
    }

    public List<?> getList(String path) {
        Object v = get(path);
        return v instanceof List ? (List<?>) v : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            String s = asString(o);
            if (s != null) out.add(s);
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Number) {
                out.add(((Number) o).intValue());
            } else {
                Long l = asLong(o);
                if (l != null) out.add(l.intValue());
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof Map) out.add((Map<?, ?>) o);
        }
        return out;
    }

    public String getCurrentPath() {
        return path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
