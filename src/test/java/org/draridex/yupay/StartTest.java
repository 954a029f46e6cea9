package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class StartTest {

    @Test
    void startsInAnEmptyFolderAndEveryCommandAnswers(@TempDir Path dir) throws Exception {
        StandInServer server = StandInServer.start(Harness.PLUGIN, dir.toFile());
        try {
            File data = new File(dir.toFile(), "plugins/YuPay");
            assertTrue(Files.readString(new File(data, "config.yml").toPath()).contains("config-version: 9"));
            assertTrue(Files.readString(new File(data, "messages.yml").toPath()).contains("messages-version: 9"));
            List<String> tables = new ArrayList<>();
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "data.db"));
                 ResultSet rs = c.getMetaData().getTables(null, null, "yupay%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            assertEquals(List.of("yupay_bans", "yupay_orders", "yupay_rewards"), tables);

            server.console("join Steve");
            server.console("as Steve yupay help");
            server.console("as Steve yupaypay");
            server.console("as Steve yupaytop");
            server.console("as Steve yupaytotal");
            // All four commands run before the messages are read, so the checks look at their
            // combined output.
            List<String> steve = server.player("Steve").received();
            assertTrue(steve.contains("/zanzhu <金额> [wechat|alipay] [link|text|map] [-n] - 发起赞助"), steve.toString());
            assertFalse(steve.stream().anyMatch(line -> line.contains("/yp set")), "Steve is no admin");
            assertTrue(steve.stream().anyMatch(line -> line.contains("/yupaypay pay")), "usage of /yupaypay");
            assertTrue(steve.contains("暂无赞助记录。"));
            assertTrue(steve.stream().anyMatch(line -> line.contains("你的累计赞助金额: 0.00")), steve.toString());
            assertTrue(server.output().stream().noneMatch(line -> line.contains("消息缺失")));
        } finally {
            // finally stops the server even when an assertion fails.
            server.stop();
        }
    }
}
