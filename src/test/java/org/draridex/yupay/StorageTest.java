package org.draridex.yupay;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.gateway.PaymentGateway;

class StorageTest {
    private static final String P = "[YuPay] ";
    private static final String NO_PERMISSION = P + "你没有权限执行此命令。";
    private static final String NOT_FOUND = P + "没有找到该玩家的赞助记录。";
    private static final long DAY = 86_400_000L;

    private static String uuid(String name) {
        // The name-based UUID of "OfflinePlayer:" plus the name; inserted rows and the yupay_bans
        // check use it to match players who join under that name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString();
    }

    private static void order(Harness h, String name, double amount, String id, boolean paid, long time) throws SQLException {
        // Inserts one order row as given, bypassing the plugin; time is in epoch milliseconds, and
        // paid picks SUCCESS or PENDING.
        try (Connection c = h.db(); PreparedStatement s = c.prepareStatement("INSERT INTO yupay_orders"
                + " (player_uuid, player_name, amount, order_id, status, timestamp) VALUES (?, ?, ?, ?, ?, ?)")) {
            s.setString(1, uuid(name));
            s.setString(2, name);
            s.setDouble(3, amount);
            s.setString(4, id);
            s.setString(5, paid ? "SUCCESS" : "PENDING");
            s.setLong(6, time);
            s.executeUpdate();
        }
    }

    /** Steve: 30 paid now, 20 paid two days ago, 500 unpaid; Alex: 70 paid; Bob: 99 unpaid. */
    private static void seed(Harness h) throws SQLException {
        // Only paid rows count in the totals the tests expect: Steve 30 + 20 = 50, Alex 70, the
        // server 120.
        long now = System.currentTimeMillis();
        order(h, "Steve", 30, "S1", true, now);
        order(h, "Steve", 20, "S2", true, now - 2 * DAY);
        order(h, "Steve", 500, "S3", false, now);
        order(h, "Alex", 70, "A1", true, now);
        order(h, "Bob", 99, "B1", false, now);
    }

    private static String papi(Harness h, String player, String text) {
        h.console("papi " + player + " " + text);
        // The output is copied and reversed so the newest line starting with "[PAPI] " is the one
        // found; substring(7) drops that 7-character prefix, and orElseThrow fails when no such
        // line came.
        List<String> out = new ArrayList<>(h.server.output());
        Collections.reverse(out);
        return out.stream().filter(l -> l.startsWith("[PAPI] ")).findFirst().orElseThrow().substring(7);
    }

    private static long count(List<String> lines, String line) {
        return lines.stream().filter(line::equals).count();
    }

    private static List<String> top(String first, String second) {
        return List.of("---------- 赞助排行榜 ----------", "#1 " + first, "#2 " + second, "----------------------------------");
    }

    @Test
    void topRanksPaidTotalsHighestFirst(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            h.server.console("join Steve");
            assertEquals(List.of("---------- 赞助排行榜 ----------", "暂无赞助记录。", "----------------------------------"),
                    h.as("Steve", "yupaytop"));
            seed(h);
            // Steve's unpaid 500 does not lift him above Alex, because only paid amounts rank: 70
            // ahead of 50. The console form gives the same lines.
            List<String> expected = top("Alex - 70.00 元", "Steve - 50.00 元");
            assertEquals(expected, h.as("Steve", "yupaytop"));
            assertEquals(expected, h.console("yupay top"));
        }
    }

    @Test
    void totalAnswersOwnNamedAndServerTotals(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            seed(h);
            h.server.console("join Steve");
            h.server.console("join Alex");
            h.server.console("op Alex");
            // Steve can read his own total and Alex's, but the server total needs the operator
            // status given to Alex.
            assertEquals(List.of(P + "你的累计赞助金额: 50.00 元"), h.as("Steve", "yupaytotal"));
            assertEquals(List.of(P + "玩家 Alex 的累计赞助金额: 70.00 元"), h.as("Steve", "yupaytotal Alex"));
            assertEquals(List.of(NO_PERMISSION), h.as("Steve", "yupaytotal all"));
            assertEquals(List.of(P + "全服累计赞助金额: 120.00 元"), h.as("Alex", "yupaytotal all"));
            assertEquals(List.of(P + "全服累计赞助金额: 120.00 元"), h.console("yupay total all"));
            assertEquals(List.of(NOT_FOUND), h.console("yupaytotal Nobody"));
            assertEquals(List.of(NOT_FOUND), h.console("yupaytotal Bob"), "only unpaid orders");
        }
    }

    @Test
    void historyPagesByTenNewestFirst(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            long base = System.currentTimeMillis() - DAY;
            List<String> lines = new ArrayList<>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Twelve orders one hour apart, starting a day back; every third one (3, 6, 9, 12) is
            // unpaid. Each expected line is inserted at the front, so the list ends newest first,
            // and it is then numbered 1 to 12.
            for (int i = 1; i <= 12; i++) {
                long time = base + i * 3_600_000L;
                order(h, "Steve", i, "H" + i, i % 3 != 0, time);
                lines.add(0, format.format(new Date(time)) + " " + i + ".00元 " + (i % 3 != 0 ? "已支付" : "未支付") + " H" + i);
            }
            // Alex's order sits in the same table and must not appear in Steve's pages.
            order(h, "Alex", 5, "A1", true, base);
            for (int i = 0; i < 12; i++) {
                lines.set(i, (i + 1) + ". " + lines.get(i));
            }
            String footer = "----------------------------------";
            h.server.console("join Steve");
            List<String> page1 = new ArrayList<>(List.of("---------- 我的赞助记录 ----------"));
            page1.addAll(lines.subList(0, 10));
            page1.addAll(List.of(footer, "第 1/2 页"));
            assertEquals(page1, h.as("Steve", "yupay history"));
            List<String> page2 = new ArrayList<>(List.of("---------- 我的赞助记录 ----------"));
            page2.addAll(lines.subList(10, 12));
            page2.addAll(List.of(footer, "第 2/2 页"));
            // Page 2 holds entries 11 and 12, orders H2 and H1; asking the console for Steve's
            // page 2 changes only the header, and page 3 is past the end.
            assertEquals(page2, h.as("Steve", "yupay history 2"));
            page2.set(0, "---------- Steve 的赞助记录 ----------");
            assertEquals(page2, h.console("yupay history Steve 2"));
            assertEquals(List.of("暂无赞助记录。"), h.as("Steve", "yupay history 3"));
            assertEquals(List.of(NO_PERMISSION), h.as("Steve", "yupay history Alex"));
            assertEquals(List.of("没有找到该玩家的赞助记录。"), h.console("yupay history Nobody"));
        }
    }

    @Test
    void banAndUnbanStopAndFreePayments(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            h.server.console("join Steve");
            h.server.console("join Alex");
            String creating = P + "正在创建订单，请稍候...";
            // The words after the name are kept as the reason, space included, as the later
            // refusal shows.
            assertEquals(List.of("已禁止 Steve 赞助。"), h.console("yupay ban Steve 恶意 退款"));
            assertEquals(List.of("该玩家已被禁止赞助。"), h.console("yupay ban Steve again"));
            assertEquals(List.of("找不到该玩家（玩家从未进入过服务器）。"), h.console("yupay ban Nobody"));
            assertEquals(List.of(NO_PERMISSION), h.as("Alex", "yupay ban Steve"));
            assertEquals(List.of(P + "你已被禁止赞助，原因: 恶意 退款"), h.as("Steve", "yupaypay 10"));
            assertEquals(creating, h.as("Alex", "yupaypay 10").get(0));

            // Banning all stores a row with "*", which ORDER BY puts before Steve's UUID because
            // '*' sorts before any hex digit. Steve's own ban, with its reason, is shown ahead of
            // the global one.
            assertEquals(List.of("已禁止 all 赞助。"), h.console("yupay ban all"));
            assertEquals(List.of(P + "你已被禁止赞助。"), h.as("Alex", "yupaypay 10"));
            assertEquals(List.of(P + "你已被禁止赞助，原因: 恶意 退款"), h.as("Steve", "yupaypay 10"), "own reason first");
            assertEquals(List.of("*", uuid("Steve")), h.sql("SELECT player_uuid FROM yupay_bans ORDER BY player_uuid"));

            // Lifting the global ban frees Alex but not Steve, whose own ban stays until he is
            // unbanned by name; after that yupay_bans is empty.
            assertEquals(List.of("已解除 all 的赞助禁令。"), h.console("yupay unban all"));
            assertEquals(creating, h.as("Alex", "yupaypay 10").get(0));
            assertEquals(List.of(P + "你已被禁止赞助，原因: 恶意 退款"), h.as("Steve", "yupaypay 10"));
            assertEquals(List.of("已解除 Steve 的赞助禁令。"), h.console("yupay unban Steve"));
            assertEquals(List.of("该玩家未被禁止赞助。"), h.console("yupay unban Steve"));
            assertEquals(List.of("找不到该玩家（玩家从未进入过服务器）。"), h.console("yupay unban Nobody"));
            assertEquals(creating, h.as("Steve", "yupaypay 10").get(0));
            assertEquals(List.of(), h.sql("SELECT player_uuid FROM yupay_bans"));
        }
    }

    @Test
    void placeholdersAnswerFromTheOrders(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true, "pay.max-daily-amount=60")) {
            seed(h);
            h.server.console("join Bob");
            h.console("yupay ban Bob");
            // With a daily cap of 60: Steve has 50 over 3 orders, 2 paid, rank 2. In the last hour
            // he has S1 and S3, only S1 paid, so 30, which is above 29 but not above 30; over
            // three days he has 50. He has 60 - 30 = 30 left, so he is not limited. Alex's 70
            // passes the cap, so he is limited with 0.00 left, not a negative amount. Bob has no
            // paid total, is unranked, and is banned.
            assertEquals("50.00 3 2 2 true true false 2 1 30.00 50.00 false 30.00 false", papi(h, "Steve",
                    "%yupay_total% %yupay_total_orders% %yupay_success_orders% %yupay_rank% %yupay_has_paid_in_3600%"
                            + " %yupay_recent_amount_gt_3600_29% %yupay_recent_amount_gt_3600_30% %yupay_orders_in_3600%"
                            + " %yupay_success_orders_in_3600% %yupay_amount_in_3600% %yupay_amount_in_259200%"
                            + " %yupay_is_limited% %yupay_daily_remaining% %yupay_is_banned%"));
            assertEquals("1 true 0.00", papi(h, "Alex", "%yupay_rank% %yupay_is_limited% %yupay_daily_remaining%"));
            assertEquals("未上榜 0.00 false true", papi(h, "Bob", "%yupay_rank% %yupay_total% %yupay_has_paid_in_3600% %yupay_is_banned%"));
            // Server-wide: 120 over 5 orders, 3 of them paid. In the last hour there are all but
            // S2 (4), two paid (S1 and A1) worth 100. No third place gives 暂无 and 0.00. Both the
            // top1 and top_1 spellings are used, and wechat and alipay are both enabled by the
            // Harness settings.
            assertEquals("120.00 5 3 4 2 100.00 Alex 70.00 Steve 50.00 暂无 0.00 2", papi(h, "Bob",
                    "%yupay_server_total% %yupay_server_total_orders% %yupay_server_success_orders%"
                            + " %yupay_server_orders_in_3600% %yupay_server_success_orders_in_3600% %yupay_server_amount_in_3600%"
                            + " %yupay_top_1_name% %yupay_top1_amount% %yupay_top2_name% %yupay_top_2_amount%"
                            + " %yupay_top_3_name% %yupay_top_3_amount% %yupay_pay_methods_count%"));
        }
    }

    @Test
    void rewardsRunOncePerThresholdAndOrderAlsoAfterRestartOnPooledSqlite(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true, "database.connection-pool.enabled=true")) {
            assertTrue(h.server.output().stream().anyMatch(l -> l.contains("SQLITE 数据库连接池初始化成功")));
            h.server.console("join Steve");
            // Two 60 payments give diamond 1 once per order but diamond 5 only once, and the
            // stored total_level reaches 100 for the 120 paid.
            for (String amount : List.of("60", "60")) {
                h.as("Steve", "yupaypay " + amount);
                h.pay(h.lastOrder());
            }
            List<String> dispatched = h.server.dispatchedUnknown();
            assertEquals(2, count(dispatched, "give Steve diamond 1"), dispatched.toString());
            assertEquals(1, count(dispatched, "give Steve diamond 5"), dispatched.toString());
            assertEquals(List.of("100"), h.sql("SELECT total_level FROM yupay_rewards WHERE player_uuid = ?", uuid("Steve")));

            h.restart();
            h.server.console("join Steve");
            // After the restart, a 10 payment brings the total to 130 without crossing a new
            // level, so the stored total_level keeps diamond 5 from running again. The
            // notification is then sent once more by hand and must still get 200.
            h.as("Steve", "yupaypay 10");
            h.pay(h.lastOrder());
            assertEquals(200, ((PaymentGateway) h.server.gateway()).wechatNotification(h.lastOrder()).send(), "a repeated notification");
            h.server.waitIdle();
            dispatched = h.server.dispatchedUnknown();
            assertEquals(1, count(dispatched, "say 感谢 Steve 赞助了 10.0 元！"), dispatched.toString());
            // 1000.0 is exactly one credit for the 10 order.
            assertEquals(1000.0, h.server.economy().getBalance(h.server.player("Steve")), "paid once");
            assertEquals(0, count(dispatched, "give Steve diamond 5"), dispatched.toString());
            assertEquals(List.of("SUCCESS", "SUCCESS", "SUCCESS"), h.sql("SELECT status FROM yupay_orders"));
            // Still one yupay_rewards row, and 60 + 60 + 10 = 130 in total.
            assertEquals(List.of("1"), h.sql("SELECT COUNT(*) FROM yupay_rewards"));
            assertEquals(List.of(P + "你的累计赞助金额: 130.00 元"), h.as("Steve", "yupaytotal"));
        }
    }

    @Test
    void mysqlKeepsPaidOrdersAcrossRestart(@TempDir Path dir) throws Exception {
        Map<String, String> m = new HashMap<>();
        // The Harness.mysql settings are read back into a map keyed by the last dotted part, e.g.
        // database.mysql.host becomes host, to open the same database directly.
        for (String setting : Harness.mysql()) {
            String[] kv = setting.split("=", 2);
            m.put(kv[0].substring(kv[0].lastIndexOf('.') + 1), kv[1]);
        }
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + m.get("host") + ":" + m.get("port") + "/" + m.get("database"),
                m.get("username"), m.get("password")); Statement s = c.createStatement()) {
            // Dropping the three tables first makes each run start from empty, because the MySQL
            // database outlives the temporary folder.
            s.execute("DROP TABLE IF EXISTS yupay_orders, yupay_rewards, yupay_bans");
        }
        try (Harness h = new Harness(dir.toFile(), true, Harness.mysql())) {
            h.server.console("join Steve");
            h.server.console("join Alex");
            for (String[] pay : new String[][]{{"Steve", "12.5"}, {"Steve", "7.5 alipay"}, {"Alex", "30"}}) {
                h.as(pay[0], "yupaypay " + pay[1]);
                h.pay(h.lastOrder());
            }
            // The unpaid 99 order must not count: Steve stays at 12.5 + 7.5 = 20, behind Alex's
            // 30.
            h.as("Steve", "yupaypay 99");
            List<String> expected = top("Alex - 30.00 元", "Steve - 20.00 元");
            assertEquals(expected, h.console("yupaytop"));
            assertEquals(List.of(P + "玩家 Steve 的累计赞助金额: 20.00 元"), h.console("yupaytotal Steve"));

            h.restart();
            assertEquals(expected, h.console("yupaytop"));
            // After the restart, order_id must appear in only one index entry, so the startup
            // schema step has not added a second unique index.
            assertEquals(List.of("1"), h.sql("SELECT COUNT(*) FROM information_schema.statistics WHERE table_schema = DATABASE()"
                    + " AND table_name = ? AND column_name = ?", "yupay_orders", "order_id"), "no second unique index");
            h.server.console("join Steve");
            h.as("Steve", "yupaypay 5");
            h.pay(h.lastOrder());
            assertEquals(List.of(P + "你的累计赞助金额: 25.00 元"), h.as("Steve", "yupaytotal"));
            // ORDER BY status DESC puts SUCCESS before PENDING: four paid orders (12.5, 7.5, 30
            // and 5) and the unpaid 99.
            assertEquals(List.of("SUCCESS:4", "PENDING:1"),
                    h.sql("SELECT CONCAT(status, ':', COUNT(*)) FROM yupay_orders GROUP BY status ORDER BY status DESC"));
        }
    }
}
