/*
 * Records which total-sponsorship levels each player has been rewarded, with one row inserted per
 * markRewarded call.
 */
package mapkit;

import org.draridex.yupay.Yupay;

/**
 * 累计赞助奖励记录：每位玩家的每个档位只发放一次。
 */
public final class HistoryManager {
    private final DatabaseManager db;

    public HistoryManager(Yupay plugin, DatabaseManager db) {
        this.db = db;
    }

    public boolean hasRewarded(String uuid, int level) {
        // A failed query also gives false; markRewarded inserts unchecked, so call this first to
        // avoid duplicate rows.
        return !db.query("SELECT 1 FROM " + db.rewardsTable + " WHERE player_uuid = ? AND total_level = ?",
                rs -> rs.getInt(1), uuid, level).isEmpty();
    }

    public void markRewarded(String uuid, int level) {
        db.update("INSERT INTO " + db.rewardsTable + " (player_uuid, total_level, executed_time) VALUES (?, ?, ?)",
                uuid, level, System.currentTimeMillis());
    }
}
