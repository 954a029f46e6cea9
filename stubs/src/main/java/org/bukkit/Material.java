// Stand-in for the Bukkit server API: item types (those the plugin and its tests use).
package org.bukkit;

public enum Material { AIR, MAP, FILLED_MAP, PAPER, DIAMOND }
