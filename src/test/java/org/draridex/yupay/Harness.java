/*
 * Sets up one throwaway server folder per test and drives the plugin in it. The constructor picks
 * a free port, copies library jars from the test classpath into libs/, and gathers settings as
 * nested maps: defaults first, then gateway keys, then the caller's, so later keys win. It then
 * calls start, which writes config.yml once and boots the server. Tests talk to the server through
 * as, console and pay, read the plugin's database through db and sql, and close stops the server.
 */
package org.draridex.yupay;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

import mapkit.LibraryLoader;
import standin.gateway.PaymentGateway;
import standin.server.StandInServer;

/**
 * Test helper: the plugin (target/classes) on the stand-in server in its own folder, with the
 * library jars already in libs/ and config.yml holding the given settings ("key.path=yaml value").
 */
final class Harness implements AutoCloseable {
    static final File PLUGIN = new File("target/classes");
    static final String MYSQL = "database.mysql.";

    final File dir;
    /**
     * Nested maps built by set; insertion order is kept, so config.yml lists keys in the order
     * they were set.
     */
    final Map<String, Object> settings = new LinkedHashMap<>();
    final boolean withGateway;
    final Set<String> hosts;
    final int port;
    StandInServer server;
    PaymentGateway gateway;

    Harness(File dir, boolean withGateway, String... settings) throws Exception {
        this(dir, withGateway, StandInServer.ALL_HOSTS, settings);
    }

    Harness(File dir, boolean withGateway, Set<String> hosts, String... settings) throws Exception {
        this.dir = dir;
        this.withGateway = withGateway;
        this.hosts = hosts;
        // Port 0 asks the system for a free port; the socket is closed at once and the number is
        // reused for the callback server and the notify URLs.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File data = dataFolder();
        File libs = new File(data, "libs");
        libs.mkdirs();
        // A jar name joins elements 1 and 2 of the library entry, e.g. "a" and "1.0" give
        // a-1.0.jar; classpath entries ending in the separator plus that name are copied, and a
        // library absent from the classpath is skipped.
        for (String[] library : LibraryLoader.LIBRARIES) {
            String jar = library[1] + "-" + library[2] + ".jar";
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (entry.endsWith(File.separator + jar)) {
                    Files.copy(new File(entry).toPath(), new File(libs, jar).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        set("library.verify-checksum=false", "callback.port=" + port);
        // The mchid and app-id values are wrapped in single quotes so the YAML loader keeps
        // digit-only ids as strings; without a gateway, wechat payments are turned off instead.
        if (withGateway) {
            gateway = PaymentGateway.start(new File(dir, "gateway"));
            new File(data, "pems").mkdirs();
            Files.copy(gateway.wechatPrivateKeyFile().toPath(), new File(data, "pems/apiclient_key.pem").toPath());
            Files.copy(gateway.wechatPublicKeyFile().toPath(), new File(data, "pems/pub_key.pem").toPath());
            set("wechat.appid=" + gateway.wechatAppId(), "wechat.mchid='" + gateway.wechatMchId() + "'",
                    "wechat.serial-no=" + gateway.wechatSerialNo(), "wechat.api-v3-key=" + gateway.wechatApiV3Key(),
                    "wechat.public-key-id=" + gateway.wechatPublicKeyId(),
                    "wechat.notify-url=http://127.0.0.1:" + port + "/pay/wechat/notify",
                    "alipay.enabled=true", "alipay.app-id='" + gateway.alipayAppId() + "'",
                    "alipay.merchant-private-key=" + gateway.alipayMerchantPrivateKey(),
                    "alipay.alipay-public-key=" + gateway.alipayPublicKey(),
                    "alipay.notify-url=http://127.0.0.1:" + port + "/pay/alipay/notify");
        } else {
            set("wechat.enabled=false");
        }
        set(settings);
        start();
    }

    /** Settings for MySQL from YUPAY_MYSQL_* (the database, user and password .ci/run creates). */
    static String[] mysql(String... more) {
        List<String> all = new ArrayList<>(List.of("database.type=mysql",
                MYSQL + "host=" + env("YUPAY_MYSQL_HOST", "localhost"), MYSQL + "port=" + env("YUPAY_MYSQL_PORT", "3306"),
                MYSQL + "database=" + env("YUPAY_MYSQL_DATABASE", "yupay_test"),
                MYSQL + "username=" + env("YUPAY_MYSQL_USER", "yupay"), MYSQL + "password=" + env("YUPAY_MYSQL_PASSWORD", "yupay")));
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }

    private static String env(String name, String def) {
        String value = System.getenv(name);
        return value != null ? value : def;
    }

    File dataFolder() {
        return new File(dir, "plugins/YuPay");
    }

    /**
     * Each pair splits at its first '=', so values may contain '='; dots in the key become nested
     * maps, and the value is parsed as YAML, so "1024" becomes a number and "'123'" a string. A
     * repeated key replaces the earlier value; a pair with no '=' fails on the index, and a key
     * below a prefix that holds a plain value fails on the cast.
     */
    @SuppressWarnings("unchecked")
    void set(String... pairs) {
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            String[] keys = kv[0].split("\\.");
            Map<String, Object> map = settings;
            for (int i = 0; i < keys.length - 1; i++) {
                map = (Map<String, Object>) map.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
            }
            map.put(keys[keys.length - 1], new Yaml().load(kv[1]));
        }
    }

    void start() throws IOException {
        File config = new File(dataFolder(), "config.yml");
        // The file is written only when absent, so after a restart the file on disk, with any
        // edits the test made, is kept and newer settings are not written.
        if (!config.exists()) {
            new YAMLMapper().writeValue(config, settings);
        }
        server = StandInServer.start(PLUGIN, dir, hosts, withGateway);
    }

    void restart() throws IOException {
        // The folder is reused, so data.db and config.yml carry over to the new server.
        server.stop();
        start();
    }

    /** What the player is sent while running the line. */
    List<String> as(String player, String line) {
        // Unlike console, no waitIdle runs before the messages are read.
        server.player(player).clearReceived();
        server.console("as " + player + " " + line);
        return server.player(player).received();
    }

    /** What the console is sent while running the line. */
    List<String> console(String line) {
        server.consoleSender().clearReceived();
        server.console(line);
        server.waitIdle();
        return server.consoleSender().received();
    }

    /** The buyer pays; returns once the plugin has handled the notification. */
    void pay(String orderId) {
        server.pay(orderId);
        server.waitIdle();
    }

    Connection db() throws SQLException {
        // Any type other than mysql, or no database section at all, falls back to SQLite;
        // String.valueOf turns a user name or password the YAML loader read as a number back into
        // text.
        String mysql = (String) ((Map<?, ?>) settings.getOrDefault("database", Map.of())).get("type");
        if ("mysql".equals(mysql)) {
            Map<?, ?> m = (Map<?, ?>) ((Map<?, ?>) settings.get("database")).get("mysql");
            return DriverManager.getConnection("jdbc:mysql://" + m.get("host") + ":" + m.get("port") + "/" + m.get("database"),
                    String.valueOf(m.get("username")), String.valueOf(m.get("password")));
        }
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "data.db").getAbsolutePath());
    }

    /** First column of every row; the values are bound to the query's parameters in order. */
    List<String> sql(String query, Object... params) throws SQLException {
        List<String> values = new ArrayList<>();
        // Each call opens and closes its own connection; getString reads the first column as text,
        // so COUNT(*) comes back as "1".
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    String lastOrder() throws SQLException {
        // The highest id is the newest order; with no orders, get(0) throws.
        return sql("SELECT order_id FROM yupay_orders ORDER BY id DESC LIMIT 1").get(0);
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
    }
}
