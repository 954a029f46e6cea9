/*
 * Resolves PlaceholderAPI requests under the "yupay" identifier into strings, reading the plugin's
 * order service, ban manager, messages and config. onRequest lower-cases the key and sends
 * anything starting with "server_" to serverPlaceholder before it checks for a player. It then
 * matches player keys by exact name or by a prefix followed by a number of seconds. Any key
 * starting with "top" that is still unmatched goes to topPlaceholder. Money values go through
 * formatAmount, and a null result means the key matched nothing.
 */
package org.draridex.yupay.papi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;

/**
 * PlaceholderAPI 变量扩展
 * <p>
 * 提供以下变量：
 * <pre>
 * %yupay_is_banned%                 - 该玩家是否被禁止使用赞助功能（true/false）
 * %yupay_total%                     - 该玩家累计赞助总额
 * %yupay_total_orders%              - 总订单数
 * %yupay_success_orders%            - 成功订单数
 * %yupay_rank%                      - 该玩家在排行榜中的排名
 * %yupay_has_paid_in_{time}%        - 指定时间内是否支付（true/false，如 3600=1小时, 86400=24小时）
 * %yupay_recent_amount_gt_{秒}_{阈值}% - 判断过去N秒累计支付是否大于阈值（返回 true/false）
 * %yupay_orders_in_{time}%          - 指定时间内总订单数
 * %yupay_success_orders_in_{time}%  - 指定时间内成功订单数
 * %yupay_amount_in_{time}%          - 指定时间内累计金额
 * %yupay_is_limited%                - 是否已达每日赞助上限
 * %yupay_daily_remaining%           - 今日剩余可赞助额度
 *
 * 全服统计（server_ 前缀）：
 * %yupay_server_total%                      - 全服累计赞助总额
 * %yupay_server_total_orders%               - 全服总订单数
 * %yupay_server_success_orders%            - 全服成功订单数
 * %yupay_server_orders_in_{time}%           - 指定时间内全服总订单数
 * %yupay_server_success_orders_in_{time}%    - 指定时间内全服成功订单数
 * %yupay_server_amount_in_{time}%           - 指定时间内全服累计金额
 *
 * 支付方式：
 * %yupay_pay_methods_count%         - 已启用的支付方式数量
 * %yupay_pay_methods_list%          - 已启用的支付方式列表
 *
 * 排行榜：
 * %yupay_top_{rank}_name%           - 排行榜第 N 名的玩家昵称（语法：top_1_name、top1_name，支持1-10名）
 * %yupay_top_{rank}_amount%         - 排行榜第 N 名的累计赞助金额（语法：top_1_amount、top1_amount，支持1-10名）
 * </pre>
 *
 * 时间参数为秒数（如 3600）。
 */
public class PayPlaceholder extends PlaceholderExpansion {

    /**
     * Owning plugin; every lookup reaches its services, messages and config through this
     * reference, and getVersion reports its descriptor version.
     */
    private final Yupay plugin;

    public PayPlaceholder(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // PlaceholderAPI strips this prefix before calling onRequest, so %yupay_total% arrives as
        // "total".
        return "yupay";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "Draridex";
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // 跨重载持久化，插件重载后扩展仍然有效
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // Advertised names only; the real matching happens in onRequest, where each <time> is a
        // whole number of seconds and <rank> runs from 1 to 10.
        return Arrays.asList(
                "is_banned",
                "total",
                "total_orders",
                "success_orders",
                "rank",
                "has_paid_in_<time>",
                "recent_amount_gt_<time>_<amount>",
                "orders_in_<time>",
                "success_orders_in_<time>",
                "amount_in_<time>",
                "is_limited",
                "daily_remaining",
                "server_total",
                "server_total_orders",
                "server_success_orders",
                "server_orders_in_<time>",
                "server_success_orders_in_<time>",
                "server_amount_in_<time>",
                "pay_methods_count",
                "pay_methods_list",
                "top_<rank>_name",
                "top_<rank>_amount"
        );
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        try {
            // Matching uses a lower-cased copy, so %yupay_TOTAL% and %yupay_total% resolve the
            // same, and numeric suffixes are unaffected.
            String lower = params.toLowerCase();

            // 全服统计变量不依赖玩家，必须优先处理
            if (lower.startsWith("server_")) {
                return serverPlaceholder(lower);
            }

            // 以下变量需要玩家身份，玩家为空则返回空字符串
            if (player == null) return "";
            // This UUID string is the key for every per-player order and ban lookup below.
            String uuid = player.getUniqueId().toString();

            if (lower.equals("is_banned")) {
                return plugin.banManager.isBanned(uuid) ? "true" : "false";
            }

            if (lower.equals("total")) {
                return formatAmount(plugin.orderService.getTotalAmount(uuid));
            }

            if (lower.equals("total_orders")) {
                return String.valueOf(plugin.orderService.countOrders(uuid, false));
            }

            if (lower.equals("success_orders")) {
                return String.valueOf(plugin.orderService.countOrders(uuid, true));
            }

            if (lower.equals("rank")) {
                // Rank comes from scanning the first 100 leaderboard entries for a name equal to
                // the player's current name and returning the 1-based position, so a match at
                // index 2 gives "3". A player not found falls through to the not-ranked message.
                List<Map<String, Object>> top = plugin.orderService.getTopPlayers(100);
                for (int i = 0; i < top.size(); i++) {
                    if (top.get(i).get("name").equals(player.getName())) {
                        return String.valueOf(i + 1);
                    }
                }
                return plugin.messages.getMessage("papi-not-ranked");
            }

            // %yupay_has_paid_in_{time}%
            if (lower.startsWith("has_paid_in_")) {
                String timeStr = lower.substring("has_paid_in_".length());
                // A non-numeric suffix throws NumberFormatException, which the outer catch logs
                // and turns into an empty string. The flag is true when more than zero was paid in
                // the window.
                long seconds = Long.parseLong(timeStr);
                return plugin.orderService.getAmountInTime(uuid, seconds) > 0 ? "true" : "false";
            }

            // %yupay_recent_amount_gt_{time}_{amount}%
            if (lower.startsWith("recent_amount_gt_")) {
                String remaining = lower.substring("recent_amount_gt_".length());
                // The last underscore separates the window from the threshold: "3600_50.5" gives
                // 3600 seconds and a threshold of 50.5. The comparison is strictly greater, so a
                // sum of exactly 50.5 yields false.
                int lastUnderscore = remaining.lastIndexOf('_');
                if (lastUnderscore == -1) return "";
                String timeStr = remaining.substring(0, lastUnderscore);
                String amountStr = remaining.substring(lastUnderscore + 1);
                long seconds = Long.parseLong(timeStr);
                double threshold = Double.parseDouble(amountStr);
                return plugin.orderService.getAmountInTime(uuid, seconds) > threshold ? "true" : "false";
            }

            // %yupay_orders_in_{time}%
            if (lower.startsWith("orders_in_")) {
                String timeStr = lower.substring("orders_in_".length());
                long seconds = Long.parseLong(timeStr);
                return String.valueOf(plugin.orderService.countOrdersInTime(uuid, seconds, false));
            }

            // %yupay_success_orders_in_{time}%
            if (lower.startsWith("success_orders_in_")) {
                String timeStr = lower.substring("success_orders_in_".length());
                long seconds = Long.parseLong(timeStr);
                return String.valueOf(plugin.orderService.countOrdersInTime(uuid, seconds, true));
            }

            // %yupay_amount_in_{time}%
            if (lower.startsWith("amount_in_")) {
                String timeStr = lower.substring("amount_in_".length());
                long seconds = Long.parseLong(timeStr);
                return formatAmount(plugin.orderService.getAmountInTime(uuid, seconds));
            }

            if (lower.equals("is_limited")) {
                double max = plugin.getMaxDailyAmount();
                // A daily maximum of zero or less means no limit is set, so the player is never
                // reported as limited.
                if (max <= 0) return "false";
                double today = plugin.orderService.getTodayAmount(uuid);
                return today >= max ? "true" : "false";
            }

            if (lower.equals("daily_remaining")) {
                double max = plugin.getMaxDailyAmount();
                // With no daily limit the answer is the literal "0", not the two-decimal form used
                // otherwise.
                if (max <= 0) return "0";
                double today = plugin.orderService.getTodayAmount(uuid);
                double remaining = max - today;
                // Overspending is clamped: max 100 and today 130 give -30, reported as "0.00"; max
                // 100 and today 40 give "60.00".
                return formatAmount(remaining < 0 ? 0 : remaining);
            }

            if (lower.equals("pay_methods_count")) {
                return String.valueOf(plugin.getPaymentMethodNames().size());
            }

            if (lower.equals("pay_methods_list")) {
                // Same source as the count above, joined with a comma and a space; an empty set
                // gives an empty string.
                return String.join(", ", plugin.getPaymentMethodNames());
            }

            // Checked last, so the broad "top" prefix only sees keys that no player branch above
            // has already matched.
            if (lower.startsWith("top")) {
                return topPlaceholder(lower);
            }

            // Null tells PlaceholderAPI the key is unknown, so the original placeholder text stays
            // as written.
            return null;
        } catch (Exception e) {
            // Any exception from parsing or lookups is logged through the log-papi-error message
            // with its text and rendered as an empty string.
            plugin.getLogger().warning(plugin.messages.getPlainMessage("log-papi-error", "error", e.getMessage()));
            return "";
        }
    }

    /**
     * 处理全服统计变量
     * 不依赖玩家身份，所有变量均以 server_ 为前缀
     */
    private String serverPlaceholder(String key) {
        // Exact keys are tested first. Each prefixed branch below parses its own suffix and
        // returns an empty string for a non-numeric one, instead of relying on the catch in
        // onRequest.
        if (key.equals("server_total")) {
            return formatAmount(plugin.orderService.getServerTotalAmount());
        }
        if (key.equals("server_total_orders")) {
            return String.valueOf(plugin.orderService.countServerOrders(false));
        }
        if (key.equals("server_success_orders")) {
            return String.valueOf(plugin.orderService.countServerOrders(true));
        }
        // The prefixes do not overlap: "server_success_orders_in_7200" fails this test and reaches
        // the next branch.
        if (key.startsWith("server_orders_in_")) {
            String timeStr = key.substring("server_orders_in_".length());
            try {
                long seconds = Long.parseLong(timeStr);
                return String.valueOf(plugin.orderService.countServerOrdersInTime(seconds, false));
            } catch (NumberFormatException e) {
                return "";
            }
        }
        if (key.startsWith("server_success_orders_in_")) {
            String timeStr = key.substring("server_success_orders_in_".length());
            try {
                long seconds = Long.parseLong(timeStr);
                return String.valueOf(plugin.orderService.countServerOrdersInTime(seconds, true));
            } catch (NumberFormatException e) {
                return "";
            }
        }
        if (key.startsWith("server_amount_in_")) {
            String timeStr = key.substring("server_amount_in_".length());
            try {
                long seconds = Long.parseLong(timeStr);
                return formatAmount(plugin.orderService.getServerAmountInTime(seconds));
            } catch (NumberFormatException e) {
                return "";
            }
        }
        // Unknown server_ keys return null and never fall back to the player keys.
        return null;
    }

    /**
     * 处理 top_{rank}_name / top_{rank}_amount（同时兼容 top{rank}_name / top{rank}_amount 语法）
     * rank 范围 1-10
     */
    private String topPlaceholder(String key) {
        try {
            // Both syntaxes are split on underscores. "top_3_name" gives three parts with the rank
            // in the middle, while "top3_amount" gives two parts with the rank after the first
            // three characters.
            String[] parts = key.split("_");
            int rank = -1;
            String field;

            if (parts.length == 3 && parts[0].equals("top")) {
                // %yupay_top_{rank}_name%
                try {
                    rank = Integer.parseInt(parts[1]);
                    field = parts[2];
                } catch (NumberFormatException e) {
                    // A non-numeric rank such as "top_x_name" is treated as an unknown key.
                    return null;
                }
            } else if (parts.length == 2 && parts[0].startsWith("top")) {
                // %yupay_top{rank}_name%
                String numStr = parts[0].substring(3);
                try {
                    rank = Integer.parseInt(numStr);
                    field = parts[1];
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }

            // 白名单：只允许 1-10 名
            if (rank < 1 || rank > 10) return null;

            // Only ranks 1 to 10 with the field name or amount get past this point; keys like
            // top_11_name or top_2_uuid return null.
            if (!"name".equals(field) && !"amount".equals(field)) return null;

            if ("name".equals(field)) {
                // At most ten entries are fetched. When fewer players exist than the requested
                // rank, the name falls back to the no-player message.
                List<Map<String, Object>> entries = plugin.orderService.getTopPlayers(10);
                return rank <= entries.size() ? (String) entries.get(rank - 1).get("name") : plugin.messages.getMessage("papi-no-player");
            }
            List<Map<String, Object>> entries = plugin.orderService.getTopPlayers(10);
            // The entry's "amount" value is cast to Double before formatting, and a rank with no
            // entry reads "0.00". Any cast or lookup error drops to the catch, which returns null.
            return rank <= entries.size() ? formatAmount((Double) entries.get(rank - 1).get("amount")) : "0.00";
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatAmount(double amount) {
        // Rounds to two decimals using the JVM's default locale, so 5 becomes "5.00".
        return String.format("%.2f", amount);
    }
}
