// Stand-in for the Bukkit server API: a plugin as the server sees it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    FileConfiguration getConfig();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
}
