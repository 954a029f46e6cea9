// Stand-in server: a plugin's (or the server's) logger, printing "[Name] text", "[Name] WARN text", ... to stdout.
package standin.server;

import java.util.logging.*;

public final class StandInLogger extends Logger {
    public StandInLogger(String name) {
        super(name, null);
        setUseParentHandlers(false);
        SimpleFormatter f = new SimpleFormatter();
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String tag = r.getLevel() == Level.INFO ? "" : r.getLevel() == Level.WARNING ? "WARN " : r.getLevel() + " ";
                StandInServer.print("[" + name + "] " + tag + f.formatMessage(r) + (r.getThrown() == null ? "" : "\n" + StandInServer.trace(r.getThrown())));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }
}
