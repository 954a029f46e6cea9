// Stand-in for the Bukkit server API: a tree of settings read and written by dotted paths.
package org.bukkit.configuration;

import java.util.*;

public interface ConfigurationSection {
    Object get(String path);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
}
