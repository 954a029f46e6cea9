// Stand-in for the Bukkit server API: the server's command map (name, aliases, "prefix:name").
package org.bukkit.command;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.Bukkit;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    // "prefix:label" always; the name and each alias unless another command already holds it.
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>(List.of(command.getName()));
        labels.addAll(command.getAliases());
        boolean named = false;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i).toLowerCase(Locale.ROOT).trim();
            Command old = knownCommands.putIfAbsent(label, command);
            if (old == null || old == command) {
                knownCommands.put(prefix + label, command);
                named |= i == 0;
            }
        }
        knownCommands.put(prefix + command.getName().toLowerCase(Locale.ROOT), command);
        return named;
    }

    void forget(Command command) { knownCommands.values().removeIf(c -> c == command); }

    public void clearCommands() { knownCommands.clear(); }

    @Override
    public Command getCommand(String label) { return knownCommands.get(label.toLowerCase(Locale.ROOT)); }

    // False when no command holds the label. An exception from the command is reported, not thrown.
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" +");
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        // Bukkit's dispatch rethrows this as a CommandException; there the server, not the map,
        // tells the sender.
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            sender.sendMessage("§cAn internal error occurred while running this command.");
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
        }
        return true;
    }
}
