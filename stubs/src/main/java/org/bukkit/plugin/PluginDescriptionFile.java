// Stand-in for the Bukkit server API: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name; this.version = version; this.main = main;
    }

    public PluginDescriptionFile(InputStream in) {
        // Bukkit's constructor throws the checked InvalidDescriptionException for a bad
        // plugin.yml; this one throws IllegalArgumentException instead.
        if (!(new Yaml(new SafeConstructor(new LoaderOptions())).load(in) instanceof Map<?, ?> y)) throw new IllegalArgumentException("plugin.yml is not a map");
        // Bukkit also refuses a name with characters it does not allow; here only a missing name
        // is refused.
        name = need(y, "name");
        version = need(y, "version");
        main = need(y, "main");
        authors.addAll(strings(y.get("author")));
        authors.addAll(strings(y.get("authors")));
        if (y.get("commands") instanceof Map<?, ?> c) c.forEach((k, v) -> commands.put(k.toString(), v instanceof Map<?, ?> m ? m : Map.of()));
        if (y.get("permissions") instanceof Map<?, ?> p) p.forEach((k, v) -> permissionDefaults.put(k.toString().toLowerCase(),
                v instanceof Map<?, ?> m && m.get("default") != null ? m.get("default").toString() : "op"));
    }

    private static String need(Map<?, ?> y, String key) {
        if (y.get(key) == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return y.get(key).toString();
    }

    // A single value or a list, as strings.
    public static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o))); else if (v != null) out.add(v.toString());
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getAuthors() { return authors; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<?, ?>> getCommands() { return commands; }
    // permission (lower case) -> its default: true, false, op or not op
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
