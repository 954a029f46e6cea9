// Stand-in for the Bukkit server API: the labels commands are known by.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String label);
}
