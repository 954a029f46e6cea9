// Stand-in for the Bukkit server API: a named command with aliases and a permission.
package org.bukkit.command;

import java.util.*;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> a) { aliases = new ArrayList<>(a); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String p) { permission = p; }

    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        sender.sendMessage("§cYou do not have permission to use this command.");
        return false;
    }

    // Takes the command off every label it holds there, so it can be registered again with new aliases.
    public boolean unregister(CommandMap map) {
        // Bukkit's unregister leaves the map's labels in place; this stub removes them.
        if (map instanceof SimpleCommandMap s) s.forget(this);
        return true;
    }
}
