// Stand-in for the Bukkit server API: the loaded plugins.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);
    void disablePlugin(Plugin plugin);
}
