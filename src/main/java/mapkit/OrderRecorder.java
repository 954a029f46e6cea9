/*
 * Writes sponsorship orders to the orders table and computes totals, counts, rankings and history
 * pages from it. recordOrder inserts a PENDING row and markPaid flips it to SUCCESS once. Every
 * amount query goes through paidSum, which always appends a SUCCESS filter, while the count
 * helpers add that filter only when asked. Time windows compare the stored millisecond timestamp
 * against a cutoff.
 */
package mapkit;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.draridex.yupay.Yupay;

/**
 * 订单记录：下单时写入 PENDING，回调确认后改为 SUCCESS。金额统计只计 SUCCESS 订单。
 */
public final class OrderRecorder {
    private static final String PENDING = "PENDING";
    private static final String SUCCESS = "SUCCESS";

    private final DatabaseManager db;

    public OrderRecorder(Yupay plugin, DatabaseManager db) {
        this.db = db;
    }

    public void recordOrder(UUID uuid, String name, double amount, String orderId) {
        // The timestamp is the creation time and markPaid never changes it, so time-window sums
        // place a paid order at the moment it was created.
        db.update("INSERT INTO " + db.ordersTable
                        + " (player_uuid, player_name, amount, order_id, status, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                uuid.toString(), name, amount, orderId, PENDING, System.currentTimeMillis());
    }

    /** Marks a PENDING order paid; false when no pending order has that id (unknown or already paid). */
    public boolean markPaid(String orderId) {
        return db.update("UPDATE " + db.ordersTable + " SET status = ? WHERE order_id = ? AND status = ?", SUCCESS, orderId, PENDING);
    }

    public Map<String, Object> getOrder(String orderId) {
        // Returns the first matching row as a map with keys uuid, name and amount, or null for an
        // unknown id or a failed query; status is not read, so pending orders are returned too.
        List<Map<String, Object>> rows = db.query("SELECT player_uuid, player_name, amount FROM " + db.ordersTable
                + " WHERE order_id = ?", rs -> {
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("uuid", rs.getString("player_uuid"));
            order.put("name", rs.getString("player_name"));
            order.put("amount", rs.getDouble("amount"));
            return order;
        }, orderId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public double getTotalAmount(String uuid) {
        return paidSum("player_uuid = ?", uuid);
    }

    public double getServerTotalAmount() {
        return paidSum("1 = 1");
    }

    /**
     * 今日（服务器时区零点起）已支付金额。
     */
    public double getTodayAmount(String uuid) {
        // Midnight today in the JVM's default zone, in epoch millis; earlier orders are excluded.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return paidSum("player_uuid = ? AND timestamp >= ?", uuid, midnight);
    }

    /**
     * 按累计支付金额从高到低排名。
     */
    public List<Map<String, Object>> getTopPlayers(int limit) {
        // Groups paid orders per uuid; MAX picks one name when a player ordered under several
        // names, and LIMIT is bound last, after SUCCESS.
        return db.query("SELECT MAX(player_name) AS name, SUM(amount) AS total FROM " + db.ordersTable
                + " WHERE status = ? GROUP BY player_uuid ORDER BY total DESC LIMIT ?", rs -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", rs.getString("name"));
            entry.put("amount", rs.getDouble("total"));
            return entry;
        }, SUCCESS, limit);
    }

    public String findUuidByName(String name) {
        // Takes the uuid from the newest order under exactly that name, paid or not; null when
        // none matches.
        List<String> rows = db.query("SELECT player_uuid FROM " + db.ordersTable
                + " WHERE player_name = ? ORDER BY timestamp DESC LIMIT 1", rs -> rs.getString(1), name);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 每页十条，最新的在前。
     */
    public List<Map<String, Object>> getHistory(String uuid, int offset) {
        // Offset counts rows, so page n (from 0) needs offset 10 × n; id orders rows that share a
        // timestamp.
        return db.query("SELECT order_id, amount, status, timestamp FROM " + db.ordersTable
                + " WHERE player_uuid = ? ORDER BY timestamp DESC, id DESC LIMIT 10 OFFSET ?", rs -> {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("order_id", rs.getString("order_id"));
            record.put("amount", rs.getDouble("amount"));
            record.put("status", rs.getString("status"));
            record.put("timestamp", rs.getLong("timestamp"));
            return record;
        }, uuid, offset);
    }

    public int countHistory(String uuid) {
        // Counts orders of every status, the same rows getHistory pages through.
        return countOrders(uuid, false);
    }

    public double getRecentAmount(String playerName, long millis) {
        // Unlike the other windows, this matches by name and takes milliseconds, so the cutoff is
        // now minus millis.
        return paidSum("player_name = ? AND timestamp >= ?", playerName, System.currentTimeMillis() - millis);
    }

    public double getAmountInTime(String uuid, long seconds) {
        return paidSum("player_uuid = ? AND timestamp >= ?", uuid, since(seconds));
    }

    public int countOrders(String uuid, boolean successOnly) {
        return count(successOnly, "player_uuid = ?", uuid);
    }

    public int countOrdersInTime(String uuid, long seconds, boolean successOnly) {
        return count(successOnly, "player_uuid = ? AND timestamp >= ?", uuid, since(seconds));
    }

    public int countServerOrders(boolean successOnly) {
        return count(successOnly, "1 = 1");
    }

    public int countServerOrdersInTime(long seconds, boolean successOnly) {
        return count(successOnly, "timestamp >= ?", since(seconds));
    }

    public double getServerAmountInTime(long seconds) {
        return paidSum("timestamp >= ?", since(seconds));
    }

    private static long since(long seconds) {
        // Example: since(3600) is now minus 3,600,000 ms, one hour back.
        return System.currentTimeMillis() - seconds * 1000L;
    }

    private double paidSum(String condition, Object... params) {
        // The SQL always continues with AND status = ?, so callers without a filter pass 1 = 1;
        // COALESCE turns the NULL sum over no rows into 0, leaving an empty list only on failure.
        List<Double> rows = db.query("SELECT COALESCE(SUM(amount), 0) FROM " + db.ordersTable + " WHERE " + condition
                + " AND status = ?", rs -> rs.getDouble(1), withSuccess(params));
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    private int count(boolean successOnly, String condition, Object... params) {
        String sql = "SELECT COUNT(*) FROM " + db.ordersTable + " WHERE " + condition;
        // With successOnly, SUCCESS must be appended to params because its placeholder comes after
        // the condition's.
        List<Integer> rows = successOnly
                ? db.query(sql + " AND status = ?", rs -> rs.getInt(1), withSuccess(params))
                : db.query(sql, rs -> rs.getInt(1), params);
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    private static Object[] withSuccess(Object[] params) {
        // Example: [uuid, midnight] becomes [uuid, midnight, "SUCCESS"], matching the placeholder
        // order.
        Object[] all = Arrays.copyOf(params, params.length + 1);
        all[params.length] = SUCCESS;
        return all;
    }
}
