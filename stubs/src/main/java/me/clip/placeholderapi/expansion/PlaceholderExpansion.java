// Stand-in for PlaceholderAPI: placeholders under one identifier, answered by onRequest.
package me.clip.placeholderapi.expansion;

import java.util.List;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public List<String> getPlaceholders() { return List.of(); }

    // null: this expansion does not know that placeholder.
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin p && p.register(this);
    }
}
