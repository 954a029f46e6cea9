// Stand-in for the Bukkit server API: a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException here; this stub messages the sender and returns true.
        if (!owner.isEnabled()) {
            sender.sendMessage("§cCannot run '" + label + "': plugin " + owner.getName() + " is disabled.");
            return true;
        }
        // No usage message on false, unlike Bukkit.
        return testPermission(sender) && executor != null && executor.onCommand(sender, this, label, args);
    }

    // What the tab completer suggests (nothing without one).
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null || !owner.isEnabled() ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public void setTabCompleter(TabCompleter c) { completer = c; }
}
