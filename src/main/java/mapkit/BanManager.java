/*
 * Keeps ban rows in the bans table through DatabaseManager. Every check runs one query that
 * matches both the player's own rows and the "*" rows, so a global ban makes isBanned true for
 * every uuid.
 */
package mapkit;

import java.util.List;

import org.draridex.yupay.Yupay;

/**
 * 赞助封禁：键 "*" 表示全服封禁，对每位玩家都生效。
 */
public final class BanManager {
    private static final String ALL = "*";

    private final DatabaseManager db;

    public BanManager(Yupay plugin, DatabaseManager db) {
        this.db = db;
    }

    public void ban(String uuid, String reason) {
        // Each call inserts a new row, so repeated bans stack; unban deletes all of them for that
        // key.
        db.update("INSERT INTO " + db.bansTable + " (player_uuid, banned_time, reason) VALUES (?, ?, ?)",
                uuid, System.currentTimeMillis(), reason);
    }

    public void unban(String uuid) {
        db.update("DELETE FROM " + db.bansTable + " WHERE player_uuid = ?", uuid);
    }

    public boolean isBanned(String uuid) {
        return !findReasons(uuid).isEmpty();
    }

    /**
     * 玩家自己的封禁原因优先，其次是全服封禁的原因。
     */
    public String getBanReason(String uuid) {
        List<String> reasons = findReasons(uuid);
        return reasons.isEmpty() ? null : reasons.get(0);
    }

    private List<String> findReasons(String uuid) {
        // Binds uuid, "*", uuid; the CASE sorts the player's own rows (0) before global ones (1),
        // so with both present get(0) is the personal reason.
        return db.query("SELECT reason FROM " + db.bansTable + " WHERE player_uuid IN (?, ?)"
                + " ORDER BY CASE WHEN player_uuid = ? THEN 0 ELSE 1 END", rs -> rs.getString(1), uuid, ALL, uuid);
    }
}
