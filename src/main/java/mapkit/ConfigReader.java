/*
 * Reads typed values out of a nested map by dot-separated paths such as "library.verify-checksum".
 * Every getter goes through getValue and returns the caller's default, or an empty list, when the
 * path is absent or the value has the wrong type.
 */
package mapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConfigReader {
    public final Map<String, Object> root;

    public ConfigReader(Map<String, Object> root) {
        this.root = root;
    }

    // ===== 基础类型 =====

    public final String getString(String path, String def) {
        Object v = getValue(path);
        // Any non-null value counts, so a number 5 comes back as the string "5".
        return v != null ? v.toString() : def;
    }

    public final double getDouble(String path, double def) {
        Object v = getValue(path);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    public final boolean getBoolean(String path, boolean def) {
        Object v = getValue(path);
        // Only a real Boolean is accepted; the string "true" yields the default.
        return v instanceof Boolean ? (Boolean) v : def;
    }

    // ===== 列表 =====

    public final List<String> getStringList(String path) {
        Object v = getValue(path);
        // Non-list values give an immutable empty list, so callers must not add to the result.
        if (!(v instanceof List)) return Collections.emptyList();

        List<?> raw = (List<?>) v;
        List<String> out = new ArrayList<>(raw.size());
        for (Object o : raw) {
            // Null elements are dropped and the rest become strings, so [1, null, "a"] gives ["1",
            // "a"].
            if (o != null) out.add(o.toString());
        }
        return out;
    }

    // ===== 路径解析（以 . 分隔的多级键）=====

    @SuppressWarnings("unchecked")
    public final Object getValue(String path) {
        // A null or empty path addresses the whole root map.
        if (path == null || path.isEmpty()) return root;

        String[] keys = path.split("\\.");
        Object current = root;

        for (String key : keys) {
            // If any step lands on a non-map before the keys run out, the path stops: with root
            // {a: 1}, "a" returns 1 but "a.b" returns null.
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(key);
        }
        return current;
    }
}
