package mapkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 奖励处理器，奖励的给予等动作可通过实现此接口提供。
 *
 * @see InventoryRewardHandler 默认的背包奖励处理器
 */
public interface RewardHandler {
    /**
     * 奖励玩家。
     *
     * @param player  玩家
     * @param orderId 地图所属的订单号
     * @param mapItem 地图物品
     * @param mapId   地图 ID
     * @return 是否成功
     */
    boolean giveReward(Player player, String orderId, ItemStack mapItem, int mapId);

    /**
     * 检查玩家是否有权限领取奖励。
     *
     * @param player     玩家
     * @param isWeeklyReward 是否为周奖励
     * @return 是否有权限
     */
    boolean checkPermission(Player player, boolean isWeeklyReward);

    /**
     * 通知消息。
     *
     * @param message 消息内容
     */
    void notifyMessage(String message);

    /**
     * 检查玩家是否可领取奖励。
     *
     * @param player 玩家
     * @return 是否可领取
     */
    boolean canClaim(Player player);

    /**
     * 刷新回调，默认不做任何处理。
     */
    default void onRefresh(){}

    /**
     * 检查玩家是否被二维码地图锁定，默认未锁定。
     *
     * @param player 玩家
     * @return 是否锁定
     */
    default boolean isLocked(Player player){ return false; }

    /**
     * 解除玩家的地图锁定，默认没有可解除的锁定。
     *
     * @param player  玩家
     * @param restore 是否恢复真实背包
     * @return 是否解除
     */
    default boolean unlock(Player player, boolean restore){ return false; }

    /**
     * 订单完成后移除其地图，默认不做任何处理。
     *
     * @param orderId 订单号
     */
    default void removeMap(String orderId){}
}
