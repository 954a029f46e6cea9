// Stand-in server: the host that loads the plugin (beside stand-in Vault, PlayerPoints, PlaceholderAPI) and takes console lines.
package standin.server;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.net.URLConnection;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import javax.imageio.ImageIO;
import me.clip.placeholderapi.*;
import net.milkbowl.vault.economy.Economy;
import org.black_ixx.playerpoints.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.map.MapView;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hosts one plugin in-process as a Bukkit server would. start makes itself Bukkit's server and
 * boots the host plugins and then the plugin on the scheduler's main thread. stop disables them in
 * reverse load order and clears Bukkit for the next instance. console parses one line, runs most
 * commands on the main thread through callMain, and waits until the scheduler is idle, so a test
 * can read output() right after it. Every print goes to stdout and, while a server is current,
 * into its output list.
 */
public final class StandInServer implements Server {
    // What the JavaPlugin being constructed on this thread is told about itself.
    public record PluginInit(PluginDescriptionFile description, File dataFolder) {}
    public static final ThreadLocal<PluginInit> PENDING = new ThreadLocal<>();
    public static final Set<String> ALL_HOSTS = Set.of("Vault", "PlayerPoints", "PlaceholderAPI");
    private static volatile StandInServer current;

    private final SimpleCommandMap commandMap = new SimpleCommandMap(); // plugins read this field by reflection
    private final File dir;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPlugins plugins = new StandInPlugins();
    private final StandInSender.Console console = new StandInSender.Console();
    private final Logger logger = new StandInLogger("Server");
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<StandInMap> maps = new CopyOnWriteArrayList<>();
    private final World world = () -> "world";
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>(), unknownDispatched = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;
    private PluginClassLoader loader;
    private Object gateway;
    private volatile boolean stopped;

    private StandInServer(File dir) { this.dir = dir.getAbsoluteFile(); }

    public static StandInServer start(File pluginJarOrDir, File serverDir) { return start(pluginJarOrDir, serverDir, ALL_HOSTS, true); }

    // hostPlugins: some of ALL_HOSTS; withGateway: start standin.gateway.PaymentGateway (for scan / pay).
    public static StandInServer start(File pluginJarOrDir, File serverDir, Set<String> hostPlugins, boolean withGateway) {
        StandInServer s = new StandInServer(serverDir);
        Bukkit.setServer(s);
        current = s;
        try {
            s.dir.mkdirs();
            if (withGateway) s.startGateway();
            // Because boot runs through callMain, plugin constructors, onLoad and onEnable all see
            // isMainThread() as true. waitIdle then lets the tasks they queued finish before start
            // returns.
            s.scheduler.callMain(() -> s.boot(pluginJarOrDir.getAbsoluteFile(), hostPlugins));
            s.waitIdle();
        } catch (RuntimeException | Error e) {
            s.stop();
            throw e;
        }
        return s;
    }

    // As a server does: create the plugins, onLoad each, enable the hosts, register the plugin's commands, enable it.
    private Void boot(File pluginFile, Set<String> hosts) throws Exception {
        if (hosts.contains("Vault")) create(new PluginDescriptionFile("Vault", "1.0", "-"), () -> new JavaPlugin() {});
        if (hosts.contains("PlayerPoints")) create(new PluginDescriptionFile("PlayerPoints", "1.0", "-"), PlayerPoints::new);
        if (hosts.contains("PlaceholderAPI")) create(new PluginDescriptionFile("PlaceholderAPI", "1.0", "-"), PlaceholderAPIPlugin::new);
        loader = new PluginClassLoader(pluginFile, StandInServer.class.getClassLoader());
        URLConnection yml = Objects.requireNonNull(loader.ownResource("plugin.yml"), "no plugin.yml in " + pluginFile).openConnection();
        yml.setUseCaches(false);
        PluginDescriptionFile desc;
        try (InputStream in = yml.getInputStream()) {
            desc = new PluginDescriptionFile(in);
        }
        permissionDefaults.putAll(desc.getPermissionDefaults());
        Class<? extends JavaPlugin> main = Class.forName(desc.getMain(), true, loader).asSubclass(JavaPlugin.class);
        plugin = create(desc, () -> main.getDeclaredConstructor().newInstance());
        for (JavaPlugin p : plugins.plugins) {
            try {
                p.getLogger().info("Loading " + p.getDescription().getFullName());
                p.onLoad();
            } catch (Throwable t) {
                p.getLogger().log(Level.SEVERE, t + " initializing " + p.getDescription().getFullName(), t);
            }
        }
        for (JavaPlugin p : plugins.plugins) if (p != plugin) plugins.enablePlugin(p);
        if (hosts.contains("Vault")) plugins.register(Economy.class, new MemoryEconomy(), plugins.getPlugin("Vault"));
        desc.getCommands().forEach((name, props) -> {
            PluginCommand c = new PluginCommand(name, plugin);
            c.setAliases(PluginDescriptionFile.strings(props.get("aliases")));
            c.setPermission(props.get("permission") == null ? null : props.get("permission").toString());
            commandMap.register(desc.getName(), c);
        });
        plugins.enablePlugin(plugin);
        return null;
    }

    private <P extends JavaPlugin> P create(PluginDescriptionFile d, Callable<P> constructor) throws Exception {
        PENDING.set(new PluginInit(d, new File(dir, "plugins/" + d.getName())));
        try {
            P p = constructor.call();
            plugins.plugins.add(p);
            return p;
        } finally {
            PENDING.remove();
        }
    }

    // Disables the plugins, stops the scheduler and the gateway, and frees Bukkit for the next server.
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        try {
            waitIdle();
            // disableAll runs on the main thread in reverse load order, so the plugin, created
            // last, is disabled before the hosts it was enabled after.
            scheduler.callMain(() -> { plugins.disableAll(); return null; });
            scheduler.waitIdle(10_000);
            if (gateway != null) gateway.getClass().getMethod("stop").invoke(gateway);
            if (loader != null) loader.close();
        } catch (Exception e) {
            print("[Server] SEVERE stopping failed\n" + trace(e));
        }
        scheduler.shutdown();
        commandMap.clearCommands();
        print("[Server] stopped");
        current = null;
        Bukkit.setServer(null);
    }

    // Waits (up to a minute) until the main thread and the workers have nothing queued or running.
    public boolean waitIdle() {
        boolean idle = scheduler.waitIdle(60_000);
        if (!idle) print("[Server] WARN scheduler still busy after 60 s");
        return idle;
    }

    // The payment gateway stand-in lives in package standin.gateway (written apart): reached by reflection.
    private void startGateway() {
        try {
            gateway = Class.forName("standin.gateway.PaymentGateway").getMethod("start", File.class).invoke(null, new File(dir, "gateway"));
        } catch (ClassNotFoundException e) {
            print("[Server] WARN no standin.gateway.PaymentGateway on the classpath: scan will not work");
        } catch (ReflectiveOperationException e) {
            print("[Server] WARN payment gateway failed to start\n" + trace(e instanceof InvocationTargetException i ? i.getCause() : e));
        }
    }

    public Object gateway() { return gateway; }

    // The buyer pays order outTradeNo (the gateway then notifies the plugin); returns the gateway's line.
    public String pay(String outTradeNo) {
        if (gateway == null) return "no payment gateway is running";
        try {
            return String.valueOf(gateway.getClass().getMethod("pay", String.class).invoke(gateway, outTradeNo));
        } catch (ReflectiveOperationException e) {
            Throwable t = e instanceof InvocationTargetException i ? i.getCause() : e;
            print(trace(t));
            return "payment failed: " + t;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <plugin jar or classes dir> [server dir, default ./run]");
            System.exit(2);
        }
        StandInServer s = start(new File(args[0]), new File(args.length > 1 ? args[1] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !s.stopped && (line = in.readLine()) != null; ) s.console(line);
        s.stop();
        System.exit(0);
    }

    // One console line, then waits until the scheduler is idle. Other lines are console commands.
    public void console(String line) {
        if (stopped) throw new IllegalStateException("server stopped");
        print("> " + line);
        // The padded split always gives at least two words, so w[1] never fails. For example, "as
        // Steve x y" becomes "as Steve x y  ", which splits into ["as", "Steve", "x y  "], so a1
        // is "Steve" and rest is "x y". An empty line gives ["", ""] and takes the "" case.
        String[] w = (line.strip() + "  ").split(" +", 3);
        String a1 = w[1], rest = w.length > 2 ? w[2].strip() : "";
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> {}
                case "join" -> onMain(() -> {
                    StandInPlayer p = player(need(a1));
                    p.online = true;
                    print("[Server] " + p.getName() + " joined the game");
                    p.playedBefore = true;
                });
                case "quit" -> onMain(() -> {
                    StandInPlayer p = online(a1);
                    p.online = false;
                    print("[Server] " + p.getName() + " left the game");
                });
                case "as" -> onMain(() -> { if (!commandMap.dispatch(online(a1), need(rest))) online(a1).sendMessage("Unknown command."); });
                case "tab" -> onMain(() -> { // suggestions for the argument after LINE
                    // For example, rest "shop buy" becomes ["shop", "buy", "-"], and the last word
                    // is then blanked. tabComplete gets the arguments ["buy", ""], which asks for
                    // the word that would follow "buy".
                    String[] t = (need(rest) + " -").split(" +");
                    t[t.length - 1] = "";
                    CommandSender s = a1.equalsIgnoreCase("CONSOLE") ? console : online(a1);
                    print("[Tab] " + (commandMap.getCommand(t[0]) instanceof PluginCommand c ? c.tabComplete(s, t[0], Arrays.copyOfRange(t, 1, t.length)) : "-"));
                });
                case "op" -> onMain(() -> { player(need(a1)).op = true; print("[Server] Made " + a1 + " a server operator"); });
                case "money", "points", "balance" -> onMain(() -> {
                    StandInPlayer p = player(need(a1));
                    double n = w[0].equalsIgnoreCase("balance") ? 0 : Double.parseDouble(need(rest));
                    // A negative amount withdraws or takes its absolute value, so "money Steve -5"
                    // withdraws 5. Points are cast to int, so 2.7 gives 2.
                    if (w[0].equalsIgnoreCase("money") && !(n >= 0 ? economy().depositPlayer(p, n) : economy().withdrawPlayer(p, -n)).transactionSuccess()
                            || w[0].equalsIgnoreCase("points") && !(n >= 0 ? points().give(p.getUniqueId(), (int) n) : points().take(p.getUniqueId(), (int) -n))) {
                        print("[Server] refused");
                    }
                    print("[Balance] " + p.getName() + " money " + (has("Vault") ? String.format(Locale.ROOT, "%.2f", economy().getBalance(p)) : "-")
                            + ", points " + (has("PlayerPoints") ? points().look(p.getUniqueId()) : "-"));
                });
                case "papi" -> onMain(() -> print("[PAPI] " + PlaceholderAPI.setPlaceholders(player(need(a1)), rest)));
                case "map" -> {
                    File f = new File(dir, "map-" + Integer.parseInt(a1) + ".png");
                    ImageIO.write(Objects.requireNonNull(renderMap(Integer.parseInt(a1)), "no such map"), "png", f);
                    print("[Map] " + f);
                }
                case "scan" -> print("[Gateway] " + pay(need(a1)));
                case "stop" -> stop();
                default -> onMain(() -> { if (!commandMap.dispatch(console, line)) print("[Server] Unknown command: " + line.strip()); });
            }
        } catch (Exception e) {
            print("[Server] " + (e instanceof IllegalArgumentException || e instanceof NullPointerException ? e.getMessage() : trace(e)));
        }
        if (!stopped) waitIdle();
    }

    private boolean has(String plugin) { return plugins.getPlugin(plugin) != null; }

    private static String need(String s) {
        if (s.isBlank()) throw new IllegalArgumentException("missing argument");
        return s.strip();
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = players.get(need(name).toLowerCase(Locale.ROOT));
        if (p == null || !p.online) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void onMain(Runnable r) { scheduler.callMain(() -> { r.run(); return null; }); }

    // ---- for tests ----

    public JavaPlugin plugin() { return plugin; }
    public StandInPlayer join(String name) { console("join " + name); return player(name); }

    // The player of that name, joined or not (names are case-insensitive; offline-mode UUID).
    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name.strip().toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name.strip()));
    }

    public StandInSender.Console consoleSender() { return console; }
    // Every line printed while this server ran.
    public List<String> output() { return List.copyOf(output); }
    // Lines given to Bukkit.dispatchCommand that no plugin owns (built-in commands such as configured rewards).
    public List<String> dispatchedUnknown() { return List.copyOf(unknownDispatched); }

    // The map rendered (on the main thread) as a 128x128 image, or null if there is no such map.
    public BufferedImage renderMap(int id) {
        StandInMap m = (StandInMap) getMap(id);
        return m == null ? null : scheduler.callMain(() -> m.render(null));
    }

    public Economy economy() {
        RegisteredServiceProvider<Economy> r = plugins.getRegistration(Economy.class);
        if (r == null) throw new IllegalArgumentException("Vault is not installed");
        return r.getProvider();
    }

    public PlayerPointsAPI points() {
        if (plugins.getPlugin("PlayerPoints") instanceof PlayerPoints pp) return pp.getAPI();
        throw new IllegalArgumentException("PlayerPoints is not installed");
    }

    String permissionDefault(String permission) { return permissionDefaults.get(permission.toLowerCase(Locale.ROOT)); }

    // Prints to stdout and keeps the line in the running server's output().
    public static void print(String line) {
        System.out.println(line);
        StandInServer s = current;
        if (s != null) s.output.add(line);
    }

    public static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().stripTrailing();
    }

    // ---- org.bukkit.Server ----

    @Override public StandInPlugins getPluginManager() { return plugins; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public StandInPlugins getServicesManager() { return plugins; }
    @Override public StandInSender.Console getConsoleSender() { return console; }
    @Override public Logger getLogger() { return logger; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public OfflinePlayer getOfflinePlayer(String name) { return player(name); }

    // A player this server has seen, else one known only by the UUID (no name, never played here).
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            @Override public String getName() { return null; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
            @Override public boolean hasPlayedBefore() { return false; }
        };
    }
    @Override public PluginCommand getPluginCommand(String name) { return commandMap.getCommand(name) instanceof PluginCommand c ? c : null; }
    @Override public MapView getMap(int id) { return id >= 0 && id < maps.size() ? maps.get(id) : null; }

    // Main thread only. A line no plugin owns stands for a built-in command: printed as [COMMAND] and kept.
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!scheduler.isMainThread()) throw new IllegalStateException("asynchronous command dispatch: " + commandLine);
        if (!commandMap.dispatch(sender, commandLine)) {
            unknownDispatched.add(commandLine.strip());
            print("[COMMAND] " + commandLine.strip());
        }
        // This always returns true, even for a line no plugin owns, whereas a Bukkit server sends
        // the sender an unknown-command message and returns false.
        return true;
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).sorted(Comparator.comparing(StandInPlayer::getName)).toList();
    }

    @Override
    public synchronized MapView createMap(World world) {
        maps.add(new StandInMap(maps.size()));
        return maps.get(maps.size() - 1);
    }
}
