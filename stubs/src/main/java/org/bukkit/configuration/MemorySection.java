// Stand-in for the Bukkit server API: a settings section held in memory; '.' separates path parts.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    // Missing sections on the way are created; null removes the value. A Map value is stored as it is.
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
        } else if (map.get(path.substring(0, dot)) instanceof ConfigurationSection s) {
            s.set(path.substring(dot + 1), value);
        } else if (value != null) {
            createSection(path.substring(0, dot)).set(path.substring(dot + 1), value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection s = new MemorySection();
        set(path, s);
        return s;
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) { Object v = get(path); return v != null ? v.toString() : def; }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    // Scalars as text; anything else in the list is skipped. Missing: an empty list.
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Character items are skipped here, though Bukkit turns them into text.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /**
     * Bukkit prints the section's path and root instead of its values.
     */
    @Override
    public String toString() { return map.toString(); }
}
