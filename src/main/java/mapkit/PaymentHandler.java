/*
 * Turns a confirmed payment into in-game effects and serves as the base for each payment method,
 * which supplies createOrder and shares the final processPayment. processPayment marks the order
 * paid through plugin.orderService and goes on only on the first change to paid. It then credits
 * points through Vault or PlayerPoints, runs the configured console command triggers, tells the
 * player if they are online, and removes the order's payment map from the inventory and from
 * plugin.mapSender. Each command trigger schedules an asynchronous task that sends every command
 * back to the server thread, with a 100 ms pause between commands. Orders whose id starts with
 * FREE_ skip both rewards and commands.
 */
package mapkit;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.draridex.yupay.Yupay;

public abstract class PaymentHandler implements PaymentMethod {
    public final Yupay plugin;
    /**
     * Taken from the plugin once, at construction.
     */
    public final MessageManager messages;
    /**
     * Returned by the final getDisplayName, so a subclass can set its name only through the
     * constructor.
     */
    protected final String displayName;
    
    public PaymentHandler(Yupay plugin, String displayName) {
        this.plugin = plugin;
        this.messages = plugin.messages;
        this.displayName = displayName;
    }
    
    @Override
    public final String getDisplayName() {
        return this.displayName;
    }
    
    /**
     * 处理支付成功后的逻辑
     */
    public final void processPayment(String orderId) {
        // Any exception, for example from casting the order's fields, is logged at the end and
        // skips the remaining steps; markPaid has already been called by then.
        try {
            // 免费订单以FREE_开头
            final boolean isFreeOrder = orderId.startsWith("FREE_");

            // 标记订单已支付
            boolean newlyPaid = plugin.orderService.markPaid(orderId);

            // The order is looked up after markPaid, so an unknown id is only logged.
            Map<String, Object> order = plugin.orderService.getOrder(orderId);
            if (order == null) {
                plugin.getLogger().warning(messages.getPlainMessage("log-payment-not-found"));
                return;
            }
            // A notification sent again for an order already paid (gateways retry) gives nothing twice.
            if (!newlyPaid) {
                return;
            }
            
            // The order map must hold uuid and name as strings and amount as a Double; a missing
            // amount fails on unboxing and ends in the catch.
            String uuid = (String) order.get("uuid");
            String playerName = (String) order.get("name");
            double payAmount = (Double) order.get("amount");
            
            // 获取玩家
            Player player = Bukkit.getPlayer(java.util.UUID.fromString(uuid));
            // Rewards go to the order's account, so a player who has logged off is paid too.
            OfflinePlayer payee = Bukkit.getOfflinePlayer(java.util.UUID.fromString(uuid));
            
            //执行发钱逻辑
            boolean rewardSuccess = false;
            // points stays 0 for free orders and when the economy is disabled, and that 0 reaches
            // the {points} placeholders.
            double points = 0.0;  // 实际获得的点数

            // 根据配置决定是否发放经济奖励
            boolean rewardEnabled = !isFreeOrder && plugin.config.getBoolean("economy.enabled", true);

            // Orders with the economy disabled still count as rewarded, so their cumulative and
            // recent triggers still run.
            if (isFreeOrder || !rewardEnabled) {
                // 免费模式或未启用经济：不发放经济，但视为处理成功
                rewardSuccess = true;
            } else {
                // 获取经济类型
                 String economyType = plugin.economyType;

                // 按兑换比例计算点数
                double configuredRate = plugin.config.getDouble("economy.rate", 100.0);
                // For example, 6.0 paid at the default rate of 100 gives 600 points.
                points = payAmount * configuredRate;
                
                // The type match is case-sensitive, and plugin.economyType must be non-null here.
                if (economyType.equals("vault")) {
                    // A missing economy hook or an unknown economy type leaves rewardSuccess false,
                    // and nothing is deposited.
                    if (plugin.vaultEconomy != null) {
                        plugin.vaultEconomy.depositPlayer(payee, points);
                        rewardSuccess = true;
                    }
                } else if (economyType.equals("playerpoints")) {
                    if (plugin.playerPointsApi != null) {
                        // PlayerPoints takes whole points, so the fraction is cut: 2.5 paid at
                        // rate 1.5 gives 3.75 and grants 3.
                        plugin.playerPointsApi.give(payee.getUniqueId(), (int) points);
                        rewardSuccess = true;
                    }
                }
            }

            // 执行自定义指令（单笔金额触发阶梯）
            if (!isFreeOrder && plugin.isCommandsEnabled()) {
                 // This runs even when the economy credit failed, unlike the cumulative and recent
                 // triggers below, which need rewardSuccess.
                 executeSingleAmountTriggers(playerName, payAmount, points);
            }

            // 执行累计赞助与近期赞助指令
            if (!isFreeOrder && rewardSuccess && playerName != null && uuid != null && plugin.isCommandsEnabled()) {
                // Cumulative triggers read the running total by uuid, while recent triggers query
                // by player name.
                executeCumulativeTriggers(uuid, playerName);
                executeRecentTriggers(playerName);
            }
            
            // 通知给玩家
            if (player != null && player.isOnline()) {
                if (isFreeOrder) {
                    messages.send(player, "pay-success-no-reward");
                    SoundPlayer.playSound(player, "NOTE_PLING", 1.0f);
                } else if (rewardSuccess) {
                    // The points shown are truncated to an int, which matches what PlayerPoints
                    // grants.
                    messages.sendPrefixed(player, "pay-success", "points", (int)points);
                    SoundPlayer.playSound(player, "LEVEL_UP", 1.0f);
                } else {
                    messages.send(player, "economy-not-ready");
                    SoundPlayer.playSound(player, "NOTE_PLING", 1.0f);
                }
                
                // This success line is logged only when the player is online.
                plugin.getLogger().info(messages.getPlainMessage("log-payment-success", "player", playerName));
            }

            // 执行兼容指令（on-success）
            if (!isFreeOrder && plugin.isCommandsEnabled() && playerName != null) {
                // These need only a name, so they run even when the economy credit failed.
                executeSuccessCommands(playerName, payAmount, points);
            }
            

            
            // 取出订单对应的地图ID
            // Removing the entry both fetches the map id and makes sure this order's map is
            // handled only once.
            Integer mapId = plugin.orderMapIds.remove(orderId);
            
            // The map is taken from the inventory only if the payer is online at this moment;
            // either way its id has already left orderMapIds.
            if (mapId != null) {
                Player p = Bukkit.getPlayer(java.util.UUID.fromString(uuid));
                if (p != null && p.isOnline()) {
                    // 移除背包中对应的地图
                    for (ItemStack item : p.getInventory().getContents()) {
                        // Only the first matching stack is removed.
                        if (item != null && isMapItemWithId(item, mapId)) {
                            p.getInventory().removeItem(item);
                            break;
                        }
                    }
                }
            }
            
            // 移除MapSender中的地图记录
            plugin.mapSender.removeMap(orderId);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("payment-process-error"), e);
        }
    }
    
    /**
     * 检查是否是指定ID的地图
     */
    private static boolean isMapItemWithId(ItemStack item, int mapId) {
        // 检查物品类型
        if (!item.getType().name().contains("MAP")) {
            // Any material whose name contains MAP passes this check.
            return false;
        }
        
        // 通过反射读取元数据中的mapId
        try {
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // getMapId is looked up by reflection on the runtime meta class. If the method is
                // absent or the call fails, the NBT route below is tried.
                java.lang.reflect.Method m = meta.getClass().getMethod("getMapId");
                m.setAccessible(true);
                // The unboxed value is compared, so equal ids match whatever Integer instance is
                // returned.
                return (Integer) m.invoke(meta) == mapId;
            }
        } catch (Exception ignored) {
        }
        
        // 通过ProtocolLib读取NBT中的map值
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            try {
                // ProtocolLib is reached only by class name, after the plugin manager reports it
                // loaded; the item tag's "map" integer is compared, and any failure counts as no
                // match.
                Class<?> nbtFactoryClass = Class.forName("com.comphenix.protocol.wrappers.nbt.NbtFactory");
                Object nbt = nbtFactoryClass.getMethod("fromItemTag", ItemStack.class)
                    .invoke(null, item);
                if (nbt == null) return false;
                return (Integer) nbt.getClass().getMethod("getInt", String.class)
                    .invoke(nbt, "map") == mapId;
            } catch (Exception e) {
                return false;
            }
        }
        
        // Without a working meta lookup and without ProtocolLib, the item counts as a different
        // map.
        return false;
    }

    /**
     * Runs every single-payment tier whose amount the payment reaches. Tiers are sorted in
     * ascending order by amount, and a tier whose amount cannot be parsed compares as equal.
     * Example: a payment of 50 with tiers 10, 30 and 100 schedules the tiers for 10 and 30. Each
     * tier gets its own async task, so commands from different tiers may interleave.
     */
    @SuppressWarnings("unchecked")
    private void executeSingleAmountTriggers(String playerName, double amount, double points) {
        if (!plugin.isCommandsEnabled()) return;
        List<Map<?, ?>> triggers = plugin.getConfig().getMapList("commands.on-single-achieved");
        triggers.sort((a, b) -> {
            try {
                return Double.compare(Double.parseDouble(a.get("amount").toString()), Double.parseDouble(b.get("amount").toString()));
            } catch (Exception e) {
                return 0;
            }
        });
        for (Map<?, ?> trigger : triggers) {
            try {
                // A tier with a missing or non-numeric amount throws here and is logged and
                // skipped.
                double requiredAmount = Double.parseDouble(trigger.get("amount").toString());
                if (amount >= requiredAmount) {
                    List<?> commands = (List<?>) trigger.get("commands");
                    if (commands != null && !commands.isEmpty()) {
                        if (!plugin.isCommandsEnabled()) continue;
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                            for (String command : (List<String>) commands) {
                                try {
                                    // For a payment of 50 against a tier of 30, {amount} becomes
                                    // 50.00, {required} becomes 30.0 and {points} becomes the
                                    // truncated int.
                                    command = command
                                        .replace("{player}", playerName)
                                        .replace("{amount}", String.format("%.2f", amount))
                                        .replace("{required}", String.valueOf(requiredAmount))
                                        .replace("{points}", String.valueOf((int) points));
                                    final String parsedCommand = command;
                                    // dispatchCommand runs on the server thread through runTask,
                                    // while the async loop only builds the text and waits.
                                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand));
                                    // Each pause spaces the next command's scheduling 100 ms
                                    // later.
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed", "command", command));
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理单笔金额触发配置时出错: " + e.getMessage());
            }
        }
    }

    /**
     * Runs every line of commands.on-success. Here {amount} is the plain double text, so 6 prints
     * as 6.0, unlike the two-decimal form used by the single-amount tiers.
     */
    private void executeSuccessCommands(String playerName, double amount, double points) {
        if (!plugin.isCommandsEnabled()) return;
        List<String> commands = plugin.getConfig().getStringList("commands.on-success");
        if (commands.isEmpty()) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String command : commands) {
                try {
                    command = command
                        .replace("{player}", playerName)
                        .replace("{amount}", String.valueOf(amount))
                        .replace("{points}", String.valueOf((int) points));
                    final String parsedCommand = command;
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand));
                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed", "command", command));
                }
            }
        });
    }

    /**
     * Fires each on-total-achieved rule whose total the player's accumulated amount reaches and
     * that historyManager has not yet marked, so each threshold runs once per player. Example: an
     * accumulated 250 with thresholds 100, 200 and 500 runs the rules for 100 and 200 now, and 500
     * waits for later payments.
     */
    private void executeCumulativeTriggers(String playerUuid, String playerName) {
        if (!plugin.isCommandsEnabled()) return;
        
        // 获取累计赞助金额
        double total = plugin.orderService.getTotalAmount(playerUuid);
        
        // 从配置中读取累计赞助触发规则
        List<Map<?, ?>> cumulativeTriggers = plugin.getConfig().getMapList("commands.on-total-achieved");
        
        for (Map<?, ?> trigger : cumulativeTriggers) {
            try {
                double requiredTotal = Double.parseDouble(trigger.get("total").toString());
                
                if (total >= requiredTotal) {
                    // 检查是否已经发放过该累计金额奖励
                    int totalInt = (int) requiredTotal;
                    if (!plugin.historyManager.hasRewarded(playerUuid, totalInt)) {
                        @SuppressWarnings("unchecked")
                        List<String> commands = (List<String>) trigger.get("commands");
                        
                        // The rule is marked right after its commands are scheduled, before they
                        // have run; a rule with no commands is never marked.
                        if (commands != null && !commands.isEmpty()) {
                            // 异步执行累计金额相关的自定义指令
                            if (plugin.isCommandsEnabled()) {
                                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                                    for (String command : commands) {
                                        try {
                                            // 替换变量
                                            command = command.replace("{player}", playerName)
                                                           .replace("{total}", String.valueOf(requiredTotal));
                                            final String parsedCommand = command;
                                            // 同步执行指令
                                            Bukkit.getScheduler().runTask(plugin, () -> {
                                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
                                            });
                                            // 短暂延迟，避免指令执行过快
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed", "command", command));
                                        }
                                    }
                                });
                            }
                            
                            // 记录已经发放过的累计金额奖励
                            plugin.historyManager.markRewarded(playerUuid, totalInt);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理累计赞助触发配置时出错: " + e.getMessage());
            }
        }
    }
    
    /**
     * Fires each on-recent-achieved rule whose total over its time window reaches the threshold.
     * No history is kept, so a rule fires again on every later payment while the window total
     * stays at or above it.
     */
    private void executeRecentTriggers(String playerName) {
        if (!plugin.isCommandsEnabled()) return;
        
        // 从配置中读取近期赞助触发规则
        List<Map<?, ?>> recentTriggers = plugin.getConfig().getMapList("commands.on-recent-achieved");
        
        for (Map<?, ?> trigger : recentTriggers) {
            try {
                // The {timerange} placeholder divides time by 3,600,000 to show hours, using
                // integer division: 86400000 shows as 24小时 and 5400000 as 1小时.
                long timeRange = Long.parseLong(trigger.get("time").toString());
                double requiredTotal = Double.parseDouble(trigger.get("total").toString());
                
                // 获取近期赞助总额
                double recentTotal = plugin.orderService.getRecentAmount(playerName, timeRange);
                
                if (recentTotal >= requiredTotal) {
                    @SuppressWarnings("unchecked")
                    List<String> commands = (List<String>) trigger.get("commands");
                    
                    if (commands != null && !commands.isEmpty()) {
                        if (!plugin.isCommandsEnabled()) continue;
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                            for (String command : commands) {
                                try {
                                    // 替换变量
                                    command = command.replace("{player}", playerName)
                                        .replace("{recent}", String.format("%.2f", recentTotal))
                                        .replace("{required}", String.valueOf(requiredTotal))
                                        .replace("{timerange}", String.valueOf(timeRange / 3600000) + "小时"); // 转换为小时
                                    final String parsedCommand = command;
                                    // 同步执行指令
                                    Bukkit.getScheduler().runTask(plugin, () -> {
                                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
                                    });
                                    // 短暂延迟，避免指令执行过快
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    plugin.getLogger().warning(messages.getPlainMessage("custom-command-failed", "command", command));
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理近期赞助触发配置时出错: " + e.getMessage());
            }
        }
    }
}
