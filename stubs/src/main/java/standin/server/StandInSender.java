// Stand-in server: a command sender that prints what it is sent as "[NAME] text" (colours stripped) and keeps it.
package standin.server;

import java.util.*;
import org.bukkit.command.ConsoleCommandSender;

public abstract class StandInSender implements org.bukkit.command.CommandSender {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    protected void deliver(String text) {
        String plain = String.valueOf(text).replaceAll("§.?", "");
        received.add(plain);
        StandInServer.print("[" + getName() + "] " + plain);
    }

    @Override public void sendMessage(String message) { deliver(message); }

    // Every line this sender was sent, plain text, oldest first.
    public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }
    public void clearReceived() { received.clear(); }

    // The server console: every permission.
    public static final class Console extends StandInSender implements ConsoleCommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    }
}
