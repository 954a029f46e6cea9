package mapkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 默认奖励处理器 — 奖励直接添加到玩家背包。
 */
public final class InventoryRewardHandler implements RewardHandler {


    @Override
    public final boolean giveReward(Player player, String orderId, ItemStack mapItem, int mapId) {
        // addItem returns the items that did not fit; with a full inventory this returns false.
        boolean added = player.getInventory().addItem(mapItem).isEmpty();
        player.updateInventory();
        return added;
    }

    /**
     * {@inheritDoc}
     * 空实现：直接返回false
     */
    @Override
    public final boolean checkPermission(Player player, boolean isWeeklyReward) {
        // This handler always reports that the player lacks permission.
        return false;
    }

    /**
     * {@inheritDoc}
     * 空实现
     */
    @Override
    public final void notifyMessage(String message) {
    }

    /** {@inheritDoc} */
    @Override
    public final boolean canClaim(Player player) {
        // This always returns false, so claim checks through this handler never succeed.
        return false;
    }
}
