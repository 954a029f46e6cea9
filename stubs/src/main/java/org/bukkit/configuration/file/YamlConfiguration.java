// Stand-in for the Bukkit server API: a YAML settings root (filled by the plugin itself, never parsed here).
package org.bukkit.configuration.file;

public class YamlConfiguration extends FileConfiguration {
}
