/*
 * Runs a Bukkit plugin that takes in-game payments. Its load step attaches runtime libraries. Its
 * enable step builds the config and messages, the economy hooks, a pooled or direct database with
 * its tables and indexes, and the payment manager, then registers commands; it returns early if
 * the database or the payment manager fails. processPayment checks a request on the calling
 * thread, records and creates the order in an async task, and shows the result back on the main
 * thread as a text QR, a map item or a clickable link. The config, messages and paymentManager
 * fields are shared, and reload can replace them.
 */
package org.draridex.yupay;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.TextComponent;
import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.papi.PayPlaceholder;

import mapkit.PayCommand;
import mapkit.TopCommand;
import mapkit.TotalCommand;
import mapkit.MainCommand;
import mapkit.BanManager;
import mapkit.DatabaseManager;
import mapkit.OrderRecorder;
import mapkit.HistoryManager;
import mapkit.StartupTasks;
import mapkit.PaymentMethod;
import mapkit.PaymentManager;
import mapkit.ConfigUpdater;
import mapkit.ConfigReader;
import mapkit.LibraryLoader;
import mapkit.MessageManager;
import mapkit.QrMapUtils;
import mapkit.SoundPlayer;
import mapkit.ConfigLoader;
import mapkit.RewardHandler;
import mapkit.InventoryRewardHandler;
import mapkit.ProtocolMapSender;

public final class Yupay extends JavaPlugin {

    /**
     * Maps an order number (outTradeNo) to the map id made for its QR code; only the map output
     * branch of processPayment writes it here, and nothing in this class removes entries. It is a
     * ConcurrentHashMap, so concurrent reads and writes need no outside lock.
     */
    public final Map<String, Integer> orderMapIds = new ConcurrentHashMap<>();
    /**
     * Assigned at the start of onEnable and returned by getInstance; it is null before that.
     */
    private static Yupay instance;
    /**
     * Stays null if onEnable stops before the database step, which is why onDisable checks it.
     */
    private DatabaseManager db;
    public OrderRecorder orderService;
    public HistoryManager historyManager;
    public BanManager banManager;
    /**
     * Null when onEnable stops before it is built; reload only rebuilds it when it is non-null.
     */
    private PaymentManager paymentManager;
    /**
     * Null when Vault is absent or no Economy provider is registered; playerPointsApi follows the
     * same rule for PlayerPoints.
     */
    public Economy vaultEconomy = null;
    public PlayerPointsAPI playerPointsApi = null;
    /**
     * Lowercased when set, so the string comparisons in reload can be exact.
     */
    public String economyType;
    public MessageManager messages;
    /**
     * Chosen once by createMapSender in onEnable; reload does not replace it.
     */
    public RewardHandler mapSender;
    /**
     * Replaced as a whole by each loadConfig call; after the first call it always holds some map,
     * even an empty one.
     */
    public ConfigReader config;
    private File configFile;

    @Override
    public void onLoad() {
        // The data folder must exist before the libraries are fetched; mkdirs returns false when
        // the folder already exists, so its result is ignored.
        getDataFolder().mkdirs();

        LibraryLoader loader = new LibraryLoader(this);
        boolean allLoaded;
        // Creation is tried only when the directory is missing; if that fails, no library is
        // fetched and the load counts as incomplete.
        if (!loader.libsDir.exists() && !loader.libsDir.mkdirs()) {
            loader.logger.severe("[LibraryLoader] 无法创建 libs 目录：" + loader.libsDir.getAbsolutePath());
            allLoaded = false;
        } else {
            int total = LibraryLoader.LIBRARIES.length;
            int loaded = 0;
            loader.logger.info("[LibraryLoader] 开始加载运行时依赖（共 " + total + " 个）...");
            // Each LIBRARIES entry passes its first four elements to fetchLibrary, and it counts
            // as loaded only if a jar comes back non-null and addToClassLoader returns true. With
            // 5 entries and 4 loaded, the log shows 4/5 and allLoaded is false.
            for (String[] library : LibraryLoader.LIBRARIES) {
                File jar = loader.fetchLibrary(library[0], library[1], library[2], library[3]);
                if (jar != null && loader.addToClassLoader(jar)) {
                    loaded++;
                }
            }
            if (loaded == total) {
                loader.logger.info("[LibraryLoader] 全部依赖加载完毕（" + loaded + "/" + total + "）");
                allLoaded = true;
            } else {
                loader.logger.severe("[LibraryLoader] 部分依赖加载失败（" + loaded + "/" + total
                        + "），插件功能可能受限，请检查网络连接后重启服务器。");
                allLoaded = false;
            }
        }

        // An incomplete load does not stop the plugin: it only logs this banner, and onEnable
        // still runs.
        if (!allLoaded) {
            getLogger().severe("════════════════════════════════════════════════");
            getLogger().severe(" YuPay 依赖库加载不完整，部分功能可能无法正常使用。");
            getLogger().severe(" 请检查服务器网络连接，然后重启服务器重试。");
            getLogger().severe("════════════════════════════════════════════════");
        }
    }

    @Override
    public void onEnable() {
        // Set first so that anything built later in onEnable can already reach the plugin through
        // getInstance.
        instance = this;

        configFile = new File(getDataFolder(), "config.yml");
        // No MessageManager exists yet, so null is passed; the return value is ignored because
        // loadConfig reads the file right after.
        ConfigUpdater.updateConfig(this, configFile, "config.yml", "config-version", null);
        loadConfig();

        // The file name comes from config, so this depends on the loadConfig call above.
        String messagesFileName = config.getString("messages-file", "messages.yml");
        File messagesFile = new File(getDataFolder(), messagesFileName);
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messages = new MessageManager(this, messagesFile);
        // updateConfig returns true when it changed messages.yml. The MessageManager is then
        // rebuilt so it reads the updated file rather than the copy already loaded.
        if (ConfigUpdater.updateConfig(this, messagesFile, "messages.yml", "messages-version", messages)) {
            messages = new MessageManager(this, messagesFile);
        }

        // Re-reads config.yml before StartupTasks and the steps after it read config.
        loadConfig();

        // The instance is not kept, so any work it does happens in its constructor.
        new StartupTasks(this);

        new File(getDataFolder(), "pems").mkdirs();
        new File(getDataFolder(), "certs").mkdirs();

        // The placeholder expansion is registered only when PlaceholderAPI is installed; otherwise
        // only a warning is logged.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PayPlaceholder(this).register();
            getLogger().info(messages.getPlainMessage("papi-enabled"));
        } else {
            getLogger().warning(messages.getPlainMessage("papi-not-found"));
        }

        // Without ProtocolLib, a default output mode of map is rewritten to link in config.yml.
        // The config is re-read only when the write reports success. An output mode passed
        // explicitly to processPayment is not affected.
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            getLogger().warning(messages.getPlainMessage("no-protocal-lib"));

            if (getDefaultOutputMode().equalsIgnoreCase("map")) {
                if (ConfigUpdater.writeConfigValue(this, configFile, "qrcode.default-output-mode", "link")) {
                    loadConfig();
                }
            }
        }

        // Both economy hooks are set up whatever economy.type says, and before economyType is
        // assigned further down.
        setupVault();
        setupPlayerPoints();
        mapSender = createMapSender();

        try {
            db = new DatabaseManager(this);
            // Every getConfig() call below builds a fresh YamlConfiguration copy of the whole
            // config tree from config.root.
            if (getConfig().getBoolean("database.connection-pool.enabled", false)) {
                HikariConfig hikariConfig = new HikariConfig();
                // MySQL gets its URL from db.getMysqlUrl and its credentials from config, and
                // SQLite uses data.db in the data folder. Any other type throws an SQLException,
                // which the outer catch turns into disabling the plugin.
                if (db.dbType.equalsIgnoreCase("mysql")) {
                    hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
                    hikariConfig.setJdbcUrl(db.getMysqlUrl());
                    hikariConfig.setUsername(getConfig().getString("database.mysql.username"));
                    hikariConfig.setPassword(getConfig().getString("database.mysql.password"));
                } else {
                    if (!db.dbType.equalsIgnoreCase("sqlite")) {
                        throw new SQLException("不支持的数据库类型: " + db.dbType);
                    }
                    hikariConfig.setDriverClassName("org.sqlite.JDBC");
                    File dataFolder = getDataFolder();
                    if (!dataFolder.exists()) {
                        dataFolder.mkdirs();
                    }
                    hikariConfig.setJdbcUrl("jdbc:sqlite:" + new File(dataFolder, "data.db").getAbsolutePath());
                    hikariConfig.setUsername(null);
                    hikariConfig.setPassword(null);
                    // These prepared-statement cache settings go to the driver as data source
                    // properties; only the SQLite branch adds them.
                    hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
                    hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
                    hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
                }
                // Defaults: 10 connections at most, 5 idle at least, a 30000 ms (30 s) connection
                // timeout, a 600000 ms (10 min) idle timeout and an 1800000 ms (30 min) max
                // lifetime. The leak threshold of 60000 ms logs a connection held longer than 60
                // s.
                hikariConfig.setMaximumPoolSize(getConfig().getInt("database.connection-pool.max-pool-size", 10));
                hikariConfig.setMinimumIdle(getConfig().getInt("database.connection-pool.min-idle", 5));
                hikariConfig.setConnectionTimeout(getConfig()
                        .getLong("database.connection-pool.connection-timeout", 30000L));
                hikariConfig.setIdleTimeout(getConfig().getLong("database.connection-pool.idle-timeout", 600000L));
                hikariConfig.setMaxLifetime(getConfig().getLong("database.connection-pool.max-lifetime", 1800000L));
                hikariConfig.setConnectionTestQuery("SELECT 1");
                hikariConfig.setLeakDetectionThreshold(60000L);
                db.dataSource = new HikariDataSource(hikariConfig);
                // One test query right after building the pool, so a wrong URL or bad credentials
                // fail during enable and disable the plugin, not at the first payment.
                try (Connection connection = db.dataSource.getConnection();
                     Statement statement = connection.createStatement()) {
                    statement.execute("SELECT 1");
                }
                getLogger().info(messages.getPlainMessage("log-db-pool-init-success", "type", db.dbType.toUpperCase()));
            } else {
                // Without a pool, one connection is opened only for this test and closed by
                // try-with-resources.
                try (Connection connection = db.openConnection();
                     Statement statement = connection.createStatement()) {
                    statement.execute("SELECT 1");
                }
                getLogger().info(messages.getPlainMessage("log-db-direct-test-success", "type", db.dbType.toUpperCase()));
            }

            // Only the auto-increment keyword differs between the two dialects; the column
            // definitions are shared.
            String autoIncrement = db.dbType.equalsIgnoreCase("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT";
            try (Connection connection = db.getConnection();
                 Statement statement = connection.createStatement()) {
                // CREATE TABLE IF NOT EXISTS lets each enable re-run this, but it leaves a table
                // that already exists unchanged. A column added to this text will not reach an
                // existing database.
                statement.execute("CREATE TABLE IF NOT EXISTS " + db.ordersTable + " (id INTEGER PRIMARY KEY " + autoIncrement
                        + ",player_uuid VARCHAR(36) NOT NULL,player_name VARCHAR(16) NOT NULL,amount DOUBLE NOT NULL,order_id VARCHAR(64) NOT NULL,status VARCHAR(20) NOT NULL,timestamp BIGINT NOT NULL)");
                statement.execute("CREATE TABLE IF NOT EXISTS " + db.rewardsTable + " (id INTEGER PRIMARY KEY " + autoIncrement
                        + ",player_uuid VARCHAR(36) NOT NULL,total_level INTEGER NOT NULL,executed_time BIGINT NOT NULL)");
                // The UNIQUE constraint on player_uuid allows at most one ban row per player.
                statement.execute("CREATE TABLE IF NOT EXISTS " + db.bansTable + " (id INTEGER PRIMARY KEY " + autoIncrement
                        + ",player_uuid VARCHAR(36) NOT NULL UNIQUE,banned_time BIGINT NOT NULL,reason VARCHAR(255))");
                try {
                    // SQLite supports IF NOT EXISTS on indexes, so every enable can re-run these
                    // statements. MySQL has no such form, so its ALTER and CREATE statements share
                    // one try block. The first failure, such as an index name that already exists,
                    // skips every statement after it in that block; the unique indexes are named so
                    // that a later enable fails on them instead of adding them again.
                    if (!db.dbType.equalsIgnoreCase("mysql")) {
                        // The unique index on order_id makes the database reject a second row with
                        // the same order number. The one on the rewards table does the same for a
                        // repeated (player_uuid, total_level) pair.
                        statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + db.ordersTable + "_order_id ON " + db.ordersTable
                                + " (order_id)");
                        statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + db.rewardsTable + "_unique ON " + db.rewardsTable
                                + " (player_uuid, total_level)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + db.bansTable + "_player_uuid ON " + db.bansTable
                                + " (player_uuid)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + db.ordersTable + "_player_uuid ON " + db.ordersTable
                                + " (player_uuid)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + db.ordersTable + "_player_name ON " + db.ordersTable
                                + " (player_name)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + db.ordersTable + "_status ON " + db.ordersTable + " (status)");
                        statement.execute("CREATE INDEX IF NOT EXISTS idx_" + db.ordersTable + "_timestamp ON " + db.ordersTable
                                + " (timestamp)");
                    } else {
                        try {
                            statement.execute("ALTER TABLE " + db.ordersTable + " ADD UNIQUE idx_" + db.ordersTable + "_order_id (order_id)");
                            statement.execute("ALTER TABLE " + db.rewardsTable + " ADD UNIQUE idx_" + db.rewardsTable + "_unique (player_uuid, total_level)");
                            statement.execute("CREATE INDEX idx_" + db.ordersTable + "_player_uuid ON " + db.ordersTable + " (player_uuid)");
                            statement.execute("CREATE INDEX idx_" + db.ordersTable + "_player_name ON " + db.ordersTable + " (player_name)");
                            statement.execute("CREATE INDEX idx_" + db.ordersTable + "_status ON " + db.ordersTable + " (status)");
                            statement.execute("CREATE INDEX idx_" + db.ordersTable + "_timestamp ON " + db.ordersTable + " (timestamp)");
                        } catch (SQLException ignored) {
                            // 索引可能已存在，忽略
                        }
                    }
                } catch (SQLException e) {
                    // Only the SQLite branch can reach this catch, because the MySQL branch
                    // swallows its own SQLExceptions. A failed index only logs a warning and
                    // enable continues.
                    getLogger().warning(messages.getPlainMessage("log-db-index-create-error", "error", e.getMessage()));
                }
            } catch (SQLException e) {
                // Failing to create a table is logged and rethrown, so the outer catch disables
                // the plugin.
                getLogger().log(Level.SEVERE, messages.getPlainMessage("log-db-table-init-failed", "error", e.getMessage()), e);
                throw e;
            }

            // The order, history and ban services are built only after the tables exist, and all
            // of them share the same db.
            orderService = new OrderRecorder(this, db);
            historyManager = new HistoryManager(this, db);
            banManager = new BanManager(this, db);
            getLogger().info("数据库连接成功");
        } catch (Exception e) {
            // Any failure in this block, including an unsupported type or a pool that won't start,
            // disables the plugin. The return stops the payment manager and the commands from
            // being set up.
            getLogger().severe("数据库连接失败: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        economyType = config.getString("economy.type", "vault").toLowerCase();
        // A payment manager that fails to start disables the plugin, as a failed database does,
        // since the payment commands dereference it without a check.
        try {
            paymentManager = new PaymentManager(this);
            paymentManager.start();
            getLogger().info("支付服务管理器初始化成功");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "支付服务管理器初始化失败", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialized before the commands are registered, since processPayment plays sounds
        // through it.
        SoundPlayer.init(this);

        // Registered last, so executors run only once the database services and the payment
        // manager exist.
        registerCommands();

        getLogger().info(messages.getPlainMessage("plugin-enabled", "type", economyType));
    }

    @SuppressWarnings("unchecked")
    private void loadConfig() {
        try {
            Map<String, Object> rawConfig = ConfigLoader.readMapFile(configFile);
            config = new ConfigReader(rawConfig);
        } catch (java.io.IOException e) {
            getLogger().log(Level.SEVERE, "加载 config.yml 失败，尝试使用默认配置", e);
            try (java.io.InputStream in = getResource("config.yml")) {
                if (in != null) {
                    Map<String, Object> defaultMap = ConfigLoader.readMapStream(in);
                    config = new ConfigReader(defaultMap);
                } else {
                    config = new ConfigReader(new java.util.LinkedHashMap<String, Object>());
                }
            } catch (java.io.IOException ex) {
                getLogger().log(Level.SEVERE, "无法读取默认 config.yml", ex);
                config = new ConfigReader(new java.util.LinkedHashMap<String, Object>());
            }
        }
    }

    @Override
    public void onDisable() {
        // Only a pool is closed here. In direct mode nothing is closed, yet the closing message
        // below is still logged.
        if (db != null) {
            try {
                if (db.dataSource != null && !db.dataSource.isClosed()) {
                    db.dataSource.close();
                    getLogger().info(messages.getPlainMessage("log-db-pool-closed"));
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, messages.getPlainMessage("log-db-close-failed", "error", e.getMessage()), e);
            }
            getLogger().info("数据库连接已关闭");
        }

        if (paymentManager != null) {
            paymentManager.stop();
        }

        // onRefresh is called on the map sender during shutdown, after the payment manager is
        // stopped.
        if (mapSender != null) {
            mapSender.onRefresh();
        }

        // messages is null when disable runs before onEnable built it, so a fixed English line is
        // logged in its place.
        if (messages != null) {
            getLogger().info(messages.getPlainMessage("plugin-disabled"));
        } else {
            getLogger().info("YuPay disabled.");
        }
    }

    /**
     * Each call returns a new YamlConfiguration built from config.root. Changes made to it are
     * neither seen by config nor written to config.yml.
     */
    public FileConfiguration getConfig() {
        org.bukkit.configuration.file.YamlConfiguration yaml =
                new org.bukkit.configuration.file.YamlConfiguration();
        copyToSection(yaml, config.root);
        return yaml;
    }

    /**
     * Copies the map tree into the section recursively: a nested Map becomes a child section and
     * any other value is set as is. For example, {database: {mysql: {username: u}}} ends up as the
     * path database.mysql.username = u.
     */
    private void copyToSection(org.bukkit.configuration.ConfigurationSection section, Map<String, Object> map) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (val instanceof Map) {
                copyToSection(section.createSection(key), (Map<String, Object>) val);
            } else {
                section.set(key, val);
            }
        }
    }

    /**
     * Each command's alias list comes from commands.<name> in config. Any exception is only
     * logged, so a reload that reaches this still returns true.
     */
    private void registerCommands() {
        try {
            List<String> payAliases   = config.getStringList("commands.yupaypay");
            List<String> topAliases   = config.getStringList("commands.yupaytop");
            List<String> totalAliases = config.getStringList("commands.yupaytotal");
            List<String> mainAliases  = config.getStringList("commands.yupay");

            registerCommand("yupaypay",   new PayCommand(this),   payAliases);
            registerCommand("yupaytop",   new TopCommand(this),   topAliases);
            registerCommand("yupaytotal", new TotalCommand(this), totalAliases);
            registerCommand("yupay",      new MainCommand(this),  mainAliases);

            getLogger().info("命令注册完成，自定义别名已应用");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "注册命令时发生错误", e);
        }
    }

    /**
     * The command must be declared in plugin.yml, or it is skipped with a warning. The executor
     * also becomes the tab completer when it implements TabCompleter. Configured aliases replace
     * the declared ones only when the list is non-empty; an empty or missing list keeps the
     * plugin.yml aliases.
     */
    private void registerCommand(String commandName, CommandExecutor executor, List<String> customAliases) {
        PluginCommand command = getCommand(commandName);
        if (command == null) {
            getLogger().warning("命令 '" + commandName + "' 未在 plugin.yml 中定义！");
            return;
        }
        command.setExecutor(executor);
        if (executor instanceof TabCompleter) {
            command.setTabCompleter((TabCompleter) executor);
        }
        if (customAliases != null && !customAliases.isEmpty()) {
            command.setAliases(customAliases);
            getLogger().info("命令 '" + commandName + "' 应用自定义别名: " + customAliases);
        } else {
            getLogger().info("命令 '" + commandName + "' 无配置别名，保留默认别名: " + command.getAliases());
        }
        // 注入到 CommandMap
        try {
            // getDeclaredField sees only the fields declared by the server's runtime class itself,
            // not those of its superclasses. Unregistering and registering again under the
            // plugin's name makes changed aliases resolve in the command map.
            java.lang.reflect.Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            f.setAccessible(true);
            org.bukkit.command.SimpleCommandMap map =
                    (org.bukkit.command.SimpleCommandMap) f.get(Bukkit.getServer());
            org.bukkit.command.Command knownCmd = map.getCommand(commandName);
            if (knownCmd != null) knownCmd.unregister(map);
            map.register(getDescription().getName(), command);
            getLogger().info("命令 '" + commandName + "' 已重新注册到命令映射");
        } catch (Exception e) {
            // If reflection fails, the executor and aliases set above remain on the PluginCommand,
            // but the command map is not refreshed.
            getLogger().log(Level.SEVERE, "无法重新注册命令: " + commandName, e);
        }
    }

    /**
     * Re-reads config and messages, switches the economy hook only when economy.type changed,
     * restarts the payment manager if one exists and re-registers the commands. The database, the
     * map sender and the ConfigUpdater steps from onEnable are not repeated. Any exception makes
     * it return false.
     */
    public boolean reload() {
        try {
            loadConfig();

            String messagesFileName = config.getString("messages-file", "messages.yml");
            File messagesFile = new File(getDataFolder(), messagesFileName);
            messages = new MessageManager(this, messagesFile);

            String newEconomyType = config.getString("economy.type", "vault").toLowerCase();
            if (!newEconomyType.equals(economyType)) {
                economyType = newEconomyType;
                // Only the hook for the new type is set up again; an unknown type changes
                // economyType but sets up neither.
                if (economyType.equals("vault")) setupVault();
                else if (economyType.equals("playerpoints")) setupPlayerPoints();
                getLogger().info(messages.getPlainMessage("economy-updated", "type", economyType));
            }

            if (paymentManager != null) {
                paymentManager.stop();
                paymentManager = new PaymentManager(this);
                paymentManager.start();
            }

            registerCommands();

            getLogger().info(messages.getPlainMessage("config-reloaded"));
            return true;
        } catch (Exception e) {
            // messages here can be the new manager or the old one, depending on where the
            // exception was thrown.
            getLogger().log(Level.SEVERE, messages.getPlainMessage("log-reload-error"), e);
            return false;
        }
    }

    /**
     * When Vault is missing the field is cleared. When Vault is present but no Economy provider is
     * registered, the field keeps its previous value.
     */
    private void setupVault() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning(messages.getPlainMessage("vault-not-found"));
            vaultEconomy = null;
            return;
        }
        RegisteredServiceProvider<Economy> rsp =
                getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) vaultEconomy = rsp.getProvider();
    }

    /**
     * The plugin instance is cast to PlayerPoints, and its API is taken only when the lookup is
     * non-null.
     */
    private void setupPlayerPoints() {
        if (getServer().getPluginManager().getPlugin("PlayerPoints") == null) {
            getLogger().warning(messages.getPlainMessage("playerpoints-not-found"));
            playerPointsApi = null;
            return;
        }
        PlayerPoints pp = (PlayerPoints) getServer()
                .getPluginManager()
                .getPlugin("PlayerPoints");
        if (pp != null) playerPointsApi = pp.getAPI();
    }

    /**
     * Catching Throwable also covers linkage errors while building ProtocolMapSender. In that
     * case, or when ProtocolLib is absent, the inventory-based handler is used.
     */
    private RewardHandler createMapSender() {
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            try {
                return new ProtocolMapSender(this);
            } catch (Throwable e) {
                getLogger().warning("ProtocolLib 存在但初始化失败: " + e.getMessage());
            }
        }
        return new InventoryRewardHandler();
    }

    public static Yupay getInstance() { return instance; }
    /**
     * Defaults: commands on; a daily limit of -1, which processPayment treats as no limit since it
     * checks only values above 0; and link as the output mode.
     */
    public boolean isCommandsEnabled()      { return config.getBoolean("commands.enabled", true); }
    public double  getMaxDailyAmount()      { return config.getDouble("pay.max-daily-amount", -1.0); }
    public String  getDefaultOutputMode()   { return config.getString("qrcode.default-output-mode", "link"); }

    /**
     * The checks run in order on the calling thread: ban, minimum, maximum, daily total and
     * payment method. The first one that fails sends its message and returns without creating
     * anything. Only after all pass is the order created in an async task.
     */
    public void processPayment(Player payer, double amount, String requestedMethod,
                               CommandSender commandSender, String outputMode, boolean isFreeReward) {
        if (banManager.isBanned(payer.getUniqueId().toString())) {
            String reason = banManager.getBanReason(payer.getUniqueId().toString());
            if (reason != null && !reason.isEmpty()) {
                messages.sendPrefixed(commandSender, "player-banned-reason", "reason", reason);
            } else {
                messages.sendPrefixed(commandSender, "player-banned");
            }
            return;
        }

        // With the default minimum of 0.01, an amount of 0.005 is rejected. A maximum of 0 or
        // less, the default -1, turns off the upper bound.
        double minAmount = config.getDouble("pay.min-amount", 0.01);
        if (amount < minAmount) {
            messages.sendPrefixed(commandSender, "amount-below-min", "min", String.valueOf(minAmount));
            return;
        }
        double maxAmount = config.getDouble("pay.max-amount", -1.0);
        if (maxAmount > 0 && amount > maxAmount) {
            messages.sendPrefixed(commandSender, "amount-above-max", "max", String.valueOf(maxAmount));
            return;
        }

        double maxDaily = getMaxDailyAmount();
        // Example: with a limit of 500 and 450 already paid today, an amount of 60 gives 510 and
        // is rejected, while 50 gives exactly 500 and is allowed, since only a total above the
        // limit fails.
        if (maxDaily > 0) {
            double todayTotal    = orderService.getTodayAmount(payer.getUniqueId().toString());
            double totalAfterPay = todayTotal + amount;
            if (totalAfterPay > maxDaily) {
                messages.sendPrefixed(commandSender, "daily-limit-exceed",
                        "limit", String.valueOf(maxDaily));
                return;
            }
        }

        // A null method skips this check and takes paymentManager.defaultMethod. A named method
        // must be a key of getServices, or the available keys are listed.
        if (requestedMethod != null && !paymentManager.getServices().containsKey(requestedMethod)) {
            messages.sendPrefixed(commandSender, "pay-method-not-found");
            messages.send(commandSender, "available-pay-methods", "methods",
                    String.join(", ", paymentManager.getServices().keySet()));
            return;
        }

        String method = requestedMethod == null
                ? paymentManager.defaultMethod
                : requestedMethod;

        messages.sendPrefixed(commandSender, "creating-order");

        // Building the order number, recording the order and calling createOrder run off the main
        // thread. Messages, items and sounds are handed back through runTask, because most of the
        // Bukkit API must run on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // Format: an optional FREE_ marker, then MC, the current epoch milliseconds and the
            // first 8 characters of the player's UUID string, e.g. FREE_MC<millis>1a2b3c4d.
            String outTradeNo = (isFreeReward ? "FREE_" : "") + "MC" +
                                System.currentTimeMillis() +
                                payer.getUniqueId().toString().substring(0, 8);
            // The order is recorded before the payment service is called, so a row exists even
            // when createOrder returns null.
            orderService.recordOrder(payer.getUniqueId(), payer.getName(), amount, outTradeNo);

            // 找不到指定的支付方式时回退到默认支付方式
            PaymentManager manager = paymentManager;
            PaymentMethod service = manager.services.get(method);
            String pid;
            // A method that is no longer registered, as after a reload, falls back to the default.
            // If the default is missing too, pid stays null. pid is the string that createOrder
            // returns, which becomes the QR content below.
            if (service == null && (service = manager.services.get(manager.defaultMethod)) == null) {
                getLogger().warning("未找到可用的支付服务");
                pid = null;
            } else {
                pid = service.createOrder(payer.getName(), amount, outTradeNo);
            }

            Bukkit.getScheduler().runTask(this, () -> {
                if (pid == null) {
                    messages.sendPrefixed(commandSender, "order-failed");
                    return;
                }

                if (isFreeReward) {
                    messages.send(commandSender, "pay-no-reward");
                }

                // outputMode is compared case-insensitively on the literal, so null is allowed.
                // Any value other than text or map, including null, takes the link branch.
                if ("text".equalsIgnoreCase(outputMode)) {

                    // Only a numeric config value is used as the width. Anything else, such as a
                    // missing key or a quoted string, falls back to 12.
                    Object sizeVal = config.getValue("qrcode.text-qr-size");
                    int targetWidth = (sizeVal instanceof Number)
                            ? ((Number) sizeVal).intValue() : 12;
                    String blackChar = config.getString("qrcode.text-black-char", "██");
                    String textQr = QrMapUtils.toText(pid, targetWidth, blackChar);

                    messages.send(commandSender, "order-success");

                    messages.send(commandSender, "qr-text-header");
                    for (String line : textQr.split("\n")) {
                        commandSender.sendMessage(line);
                    }

                    messages.send(commandSender, "pay-method-display", "method",
                            paymentManager.getService(method).getDisplayName());
                    messages.send(commandSender, "waiting");
                    SoundPlayer.playSound(payer, "NOTE_PLING", 1.0f);

                } else if ("map".equalsIgnoreCase(outputMode)) {

                    // A negative id or a null item ends the branch with map-give-failed. The id is
                    // stored under the order number before giveReward is called, so it stays in
                    // orderMapIds even when handing out the item fails.
                    int mapId = QrMapUtils.createMapId(pid);
                    if (mapId < 0) {
                        messages.send(commandSender, "map-give-failed");
                        return;
                    }
                    org.bukkit.inventory.ItemStack mapItem =
                            QrMapUtils.createMapItem(mapId);
                    if (mapItem == null) {
                        messages.send(commandSender, "map-give-failed");
                        return;
                    }
                    orderMapIds.put(outTradeNo, mapId);
                    if (!mapSender.giveReward(payer, outTradeNo, mapItem, mapId)) {
                        messages.send(commandSender, "map-give-failed");
                        return;
                    }

                    messages.sendPrefixed(commandSender, "order-success");
                    messages.send(commandSender, "map-given");
                    messages.send(commandSender, "pay-method-display", "method",
                            paymentManager.getService(method).getDisplayName());
                    SoundPlayer.playSound(payer, "NOTE_PLING", 1.0f);

                } else {

                    String apiUrl = config.getString("qrcode.api-url",
                            "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=");
                    try {
                        // The payment string is URL-encoded as UTF-8 before it is appended to the
                        // configured URL, so characters such as & or spaces do not break the
                        // query. For example, a b&c becomes a+b%26c.
                        String encodedUrl = URLEncoder.encode(pid, "UTF-8");
                        String fullUrl = apiUrl + encodedUrl;
                        TextComponent component = MessageManager.buildClickableText(
                                messages.getMessage("qr-text", "amount", amount),
                                messages.getMessage("qr-hover"),
                                fullUrl
                        );

                        messages.sendPrefixed(commandSender, "order-success");
                        MessageManager.sendComponent(commandSender, component);
                        messages.send(commandSender, "pay-method-display", "method",
                                paymentManager.getService(method).getDisplayName());
                        messages.send(commandSender, "waiting");
                        SoundPlayer.playSound(payer, "NOTE_PLING", 1.0f);
                    } catch (Exception e) {
                        getLogger().warning(messages.getPlainMessage("log-qr-url-failed", "error", e.getMessage()));
                        messages.sendPrefixed(commandSender, "order-failed");
                    }
                }
            });
        });
    }

    /**
     * Returns a new list of the service keys, so callers cannot change the manager's map through
     * it.
     */
    public List<String> getPaymentMethodNames() {
        return new ArrayList<>(paymentManager.getServices().keySet());
    }
}
