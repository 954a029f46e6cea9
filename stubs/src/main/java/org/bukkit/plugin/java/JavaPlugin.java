// Stand-in for the Bukkit server API: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.logging.Logger;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.*;
import standin.server.*;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    // Only the server creates plugins; it says which plugin.yml and data folder this one gets.
    public JavaPlugin() {
        StandInServer.PluginInit init = StandInServer.PENDING.get();
        if (init == null) throw new IllegalStateException(getClass().getName() + " must be created by the server");
        StandInServer.PENDING.remove();
        description = init.description();
        dataFolder = init.dataFolder();
        logger = new StandInLogger(description.getName());
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public String toString() { return description.getFullName(); }

    // The server's switch: true runs onEnable, false runs onDisable.
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    // Settings in memory, for plugins that bring no config of their own.
    @Override
    public FileConfiguration getConfig() {
        // Bukkit reads config.yml from the data folder, with the jar's copy as defaults; this
        // starts empty.
        if (config == null) config = new YamlConfiguration();
        return config;
    }

    // A file in the plugin's own jar or folder.
    public InputStream getResource(String name) {
        try {
            URL url = getClass().getClassLoader() instanceof PluginClassLoader l ? l.ownResource(name) : null;
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false); // a cached jar: connection would keep the jar open
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("no resource " + name + " in " + getName());
            out.getParentFile().mkdirs();
            // Bukkit warns when the file exists and replace is false; here it is skipped silently.
            if (replace || !out.exists()) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out + ": " + e);
        }
    }

    // This plugin's command of that name or alias.
    public PluginCommand getCommand(String name) {
        for (String label : new String[] {name, getName() + ":" + name}) {
            PluginCommand c = getServer().getPluginCommand(label);
            if (c != null && c.getPlugin() == this) return c;
        }
        return null;
    }
}
