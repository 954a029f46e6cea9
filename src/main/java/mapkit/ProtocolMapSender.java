/*
 * Shows a payment map to one player by sending a ProtocolLib slot packet for the held hotbar slot.
 * lockedOrders ties each player to the order whose map they see. unlock, removeMap and onRefresh
 * drop that tie and, for online players, resend the real inventory.
 */
package mapkit;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.draridex.yupay.Yupay;

/**
 * ProtocolLib 地图发送器：只向客户端发送手持栏位的地图（服务端背包不变），并把玩家锁定到该订单，
 * 直到支付完成或取消。
 */
public final class ProtocolMapSender implements RewardHandler {
    private final Yupay plugin;
    private final ProtocolManager protocolManager;
    /** 玩家 UUID → 锁定的订单号 */
    private final Map<UUID, String> lockedOrders = new ConcurrentHashMap<>();

    public ProtocolMapSender(Yupay plugin) {
        this.plugin = plugin;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    @Override
    public final boolean giveReward(Player player, String orderId, ItemStack mapItem, int mapId) {
        int heldSlot = player.getInventory().getHeldItemSlot();
        PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.SET_SLOT);
        StructureModifier<Integer> ints = packet.getIntegers();
        // Window 0 is the player's own inventory, whose hotbar starts at slot 36. Newer versions
        // put a state id between the window id and the slot.
        ints.write(0, 0);
        // Example: held slot 2 is written as slot 38.
        ints.write(ints.size() >= 3 ? 2 : 1, 36 + heldSlot);
        packet.getItemModifier().write(0, mapItem);
        protocolManager.sendServerPacket(player, packet);

        // An unknown map id skips only this step; the slot packet and the lock still apply.
        MapView view = Bukkit.getMap(mapId);
        if (view != null) {
            player.sendMap(view);
        }
        // A second order for the same player replaces the first, since the map holds one order per
        // uuid.
        lockedOrders.put(player.getUniqueId(), orderId);
        return true;
    }

    @Override
    public final boolean isLocked(Player player) {
        return lockedOrders.containsKey(player.getUniqueId());
    }

    /**
     * restore 为 true 时重新发送真实背包，客户端上的地图随之消失。
     */
    @Override
    public final boolean unlock(Player player, boolean restore) {
        // The remove doubles as the lock test: an unlocked player gets false and no inventory
        // resend.
        if (lockedOrders.remove(player.getUniqueId()) == null) {
            return false;
        }
        if (restore) {
            player.updateInventory();
        }
        return true;
    }

    @Override
    public final void removeMap(String orderId) {
        // Scans every lock because several players may hold the same order; the concurrent map's
        // iterator tolerates the removals made inside the loop.
        for (Map.Entry<UUID, String> entry : lockedOrders.entrySet()) {
            if (entry.getValue().equals(orderId)) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null) {
                    unlock(player, true);
                } else {
                    // An offline player cannot receive an inventory update, so only the lock is
                    // dropped.
                    lockedOrders.remove(entry.getKey());
                }
            }
        }
    }

    @Override
    public final void onRefresh() {
        for (UUID uuid : lockedOrders.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                unlock(player, true);
            }
        }
        // Clears the locks of offline players, which the loop left in place.
        lockedOrders.clear();
    }

    /**
     * This method and the next two return constant results and touch no state.
     */
    @Override
    public final boolean checkPermission(Player player, boolean isWeeklyReward) {
        return false;
    }

    @Override
    public final void notifyMessage(String message) {
    }

    @Override
    public final boolean canClaim(Player player) {
        return false;
    }
}
