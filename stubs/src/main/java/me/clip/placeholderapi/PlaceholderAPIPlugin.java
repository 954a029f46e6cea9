// Stand-in for PlaceholderAPI: the plugin named "PlaceholderAPI", holding the registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    // One expansion per identifier (no '_' or '%' in it).
    public boolean register(PlaceholderExpansion e) {
        String id = e.getIdentifier().toLowerCase();
        return !id.isEmpty() && !id.matches(".*[_%].*") && expansions.putIfAbsent(id, e) == null;
    }

    public PlaceholderExpansion getExpansion(String identifier) { return expansions.get(identifier.toLowerCase()); }
}
