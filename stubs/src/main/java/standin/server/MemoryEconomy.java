// Stand-in server: the Vault economy provider, balances kept in memory by player UUID.
package standin.server;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.*;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/**
 * Balances live only in memory, starting at zero; a negative amount or an overdraft fails and
 * changes nothing.
 */
public final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer p, double amount) { return change(p, amount, amount >= 0); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) { return change(p, -amount, amount >= 0); }

    private synchronized EconomyResponse change(OfflinePlayer p, double delta, boolean valid) {
        double b = getBalance(p);
        if (!valid || b + delta < 0) return new EconomyResponse(0, b, ResponseType.FAILURE, valid ? "Insufficient funds" : "Invalid amount");
        balances.put(p.getUniqueId(), b + delta);
        return new EconomyResponse(Math.abs(delta), b + delta, ResponseType.SUCCESS, null);
    }
}
