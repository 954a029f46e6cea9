// Stand-in for the PlayerPoints plugin: whole-number points per player, kept in memory.
package org.black_ixx.playerpoints;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {
    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    PlayerPointsAPI() {}

    public int look(UUID player) { return points.getOrDefault(player, 0); }

    public boolean give(UUID player, int amount) {
        if (amount <= 0) return false;
        points.merge(player, amount, Integer::sum);
        return true;
    }

    // Refused when the player has fewer points than asked.
    public synchronized boolean take(UUID player, int amount) {
        if (amount <= 0 || look(player) < amount) return false;
        points.merge(player, -amount, Integer::sum);
        return true;
    }
}
