/*
 * Opens JDBC connections and runs parameterised statements for the other managers. Callers pass
 * SQL with ? placeholders plus values; prepare binds them in order, and update and query run them
 * on a connection from getConnection. Both close the connection, statement and result set before
 * returning. Failures never propagate: update turns them into false and query into the rows read
 * so far, each after a logged warning.
 */
package mapkit;

import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.draridex.yupay.Yupay;

/**
 * 数据库连接管理：SQLite（数据目录下的 data.db）或 MySQL。连接池由 Yupay.onEnable 按配置建立，
 * 未启用连接池时每次操作单独打开一个连接。
 */
public final class DatabaseManager {
    public final Yupay plugin;
    public final MessageManager messages;
    /**
     * Read once in the constructor, so a changed database.type takes effect only with a new
     * DatabaseManager.
     */
    public final String dbType;
    /**
     * Null until assigned from outside; while null, getConnection opens a fresh connection on
     * every call.
     */
    public HikariDataSource dataSource;
    public final String ordersTable = "yupay_orders";
    public final String rewardsTable = "yupay_rewards";
    public final String bansTable = "yupay_bans";

    /**
     * 结果行映射。
     */
    interface RowMapper<T> {
        /**
         * Called once per row with the cursor already on that row; it should only read columns,
         * since query itself calls next.
         */
        T map(ResultSet rs) throws SQLException;
    }

    public DatabaseManager(Yupay plugin) {
        this.plugin = plugin;
        this.messages = plugin.messages;
        this.dbType = plugin.getConfig().getString("database.type", "sqlite");
    }

    public String getMysqlUrl() {
        FileConfiguration config = plugin.getConfig();
        return "jdbc:mysql://" + config.getString("database.mysql.host", "localhost") + ":"
                + config.getInt("database.mysql.port", 3306) + "/"
                + config.getString("database.mysql.database", "yupay")
                + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8";
    }

    /**
     * 直接打开一个连接。驱动需显式加载，因为它位于插件类加载器中，DriverManager 自己找不到。
     */
    public Connection openConnection() throws SQLException {
        try {
            if (dbType.equalsIgnoreCase("mysql")) {
                Class.forName("com.mysql.cj.jdbc.Driver");
                FileConfiguration config = plugin.getConfig();
                return DriverManager.getConnection(getMysqlUrl(),
                        config.getString("database.mysql.username"), config.getString("database.mysql.password"));
            }
            // Any type other than mysql or sqlite (case ignored) fails here, before a driver is
            // loaded.
            if (!dbType.equalsIgnoreCase("sqlite")) {
                throw new SQLException("不支持的数据库类型: " + dbType);
            }
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("数据库驱动未加载: " + e.getMessage(), e);
        }
        File dataFolder = plugin.getDataFolder();
        // The folder must exist before the SQLite driver can create data.db inside it.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "data.db").getAbsolutePath());
    }

    public Connection getConnection() throws SQLException {
        return dataSource != null ? dataSource.getConnection() : openConnection();
    }

    /**
     * 执行写语句，参数按顺序绑定；未改动任何行或失败时返回 false（失败时记录日志）。
     */
    boolean update(String sql, Object... params) {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            // An UPDATE whose WHERE matches nothing also returns false, which is how markPaid
            // reports an unknown or already paid order.
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().warning("数据库写入失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 执行查询，参数按顺序绑定；失败时记录日志并返回空列表。
     */
    <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            // If a later row throws, the rows already mapped are still returned rather than an
            // empty list.
            while (rs.next()) {
                rows.add(mapper.map(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("数据库查询失败: " + e.getMessage());
        }
        return rows;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based, so params[0] fills the first ?; the array length must
            // match the placeholder count.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
