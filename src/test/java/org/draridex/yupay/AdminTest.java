/*
 * Drives the admin subcommands of /yupay end to end through a Harness: set and config, reload,
 * convert, cancel, help and tab completion, and the map output mode without ProtocolLib. Expected
 * replies are built from the project's messages.yml with m and p, so the tests follow wording
 * changes in that file. config.yml is read back with YAMLMapper and walked with at, to prove what
 * was written to disk. Each Harness gets a temp directory, a boolean and optional key=value
 * overrides, and is closed by try-with-resources.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

class AdminTest {
    /**
     * Loaded once from the source resource, not the data folder, so a test editing the copied
     * messages.yml does not change other expectations.
     */
    private static final Map<String, Object> MSG = load();

    private static Map<String, Object> load() {
        try (InputStream in = new FileInputStream("src/main/resources/messages.yml")) {
            return new Yaml().load(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of a message key with its placeholders filled. */
    private static String m(String key, String... kv) {
        // kv alternates placeholder names and values and needs even length; an absent key becomes
        // the text null.
        String s = String.valueOf(MSG.get(key));
        for (int i = 0; i < kv.length; i += 2) {
            s = s.replace("{" + kv[i] + "}", kv[i + 1]);
        }
        // Removes & colour codes such as &a or &l, so assertions compare plain text.
        return s.replaceAll("&[0-9a-fk-or]", "");
    }

    private static String p(String key, String... kv) {
        // Replies such as no-permission and order-success carry the prefix message in front; p
        // builds those.
        return m("prefix") + m(key, kv);
    }

    private static File configFile(Harness h) {
        return new File(h.dataFolder(), "config.yml");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> config(Harness h) throws Exception {
        return new YAMLMapper().readValue(configFile(h), LinkedHashMap.class);
    }

    private static Object at(Map<String, Object> map, String path) {
        Object v = map;
        // Walks a dotted path such as pay.default-method one map level per segment; every level
        // but the last must be a map.
        for (String k : path.split("\\.")) {
            v = ((Map<?, ?>) v).get(k);
        }
        return v;
    }

    private static UUID uuid(Harness h, String name) {
        return h.server.player(name).getUniqueId();
    }

    private static List<String> tab(Harness h, String line) {
        h.server.console("tab " + line);
        List<String> out = h.server.output();
        // The last output line looks like [Tab] [pay, top]; both brackets are stripped and the
        // rest is split on comma-space.
        return List.of(out.get(out.size() - 1).replaceFirst("^\\[Tab] \\[", "").replaceFirst("]$", "").split(", "));
    }

    @Test
    void setWritesTheOptionKeepsTheRestAndTakesEffect(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true)) {
            h.console("join Steve");
            h.console("op Steve");
            // Steve is op, so set works from a player too, and its reply has no prefix.
            assertEquals(List.of(m("set-success", "option", "default-method", "value", "alipay")),
                    h.as("Steve", "yupay set default-method alipay"));
            h.as("Steve", "yupay set economy-type playerpoints");
            Map<String, Object> cfg = config(h);
            assertEquals("alipay", at(cfg, "pay.default-method"));
            assertEquals("playerpoints", at(cfg, "economy.type"));
            // Settings that were not set must survive the rewrite: port, app id and the on-success
            // command list.
            assertEquals(h.port, at(cfg, "callback.port"));
            assertEquals(h.gateway.wechatAppId(), at(cfg, "wechat.appid"));
            assertEquals(List.of("say 感谢 {player} 赞助了 {amount} 元！"), at(cfg, "commands.on-success"));

            h.as("Steve", "yupaypay 5");
            String order = h.lastOrder();
            assertNotNull(h.gateway.qrCode(order), "paid with Alipay");
            // With economy type playerpoints, paying 5 gives 500 points and Vault stays at 0.
            h.pay(order);
            assertEquals(500, h.server.points().look(uuid(h, "Steve")));
            assertEquals(0.0, h.server.economy().getBalance(h.server.player("Steve")));
        }
    }

    @Test
    void setMapsEveryOptionToItsConfigKey(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            // Columns are option, input, config path and expected stored value; numbers are stored
            // as doubles, so 50 becomes 50.0 and -3 becomes -3.0.
            String[][] cases = {
                {"default-method", "alipay", "pay.default-method", "alipay"},
                {"min-amount", "2.5", "pay.min-amount", "2.5"},
                {"max-amount", "50", "pay.max-amount", "50.0"},
                {"max-daily-amount", "-3", "pay.max-daily-amount", "-3.0"},
                {"economy-type", "playerpoints", "economy.type", "playerpoints"},
                {"rate", "0.5", "economy.rate", "0.5"},
                {"economy-enabled", "false", "economy.enabled", "false"},
                {"commands-enabled", "false", "commands.enabled", "false"},
            };
            for (String[] c : cases) {
                // The reply echoes the raw input, not the stored form.
                assertEquals(List.of(m("set-success", "option", c[0], "value", c[1])), h.console("yupay set " + c[0] + " " + c[1]));
            }
            Map<String, Object> cfg = config(h);
            for (String[] c : cases) {
                assertEquals(c[3], String.valueOf(at(cfg, c[2])), c[2]);
            }
            List<String> shown = h.console("yupay config");
            for (String[] c : cases) {
                // config lists rate under the name economy-rate; every other option keeps the name
                // used with set.
                String key = c[0].equals("rate") ? "economy-rate" : c[0];
                assertTrue(shown.contains(m("config-line", "key", key, "value", c[3])), key + " in " + shown);
            }
        }
    }

    @Test
    void setRefusesBadValuesAndLeavesTheFileAlone(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            h.console("join Steve");
            byte[] before = Files.readAllBytes(configFile(h).toPath());
            // Each row pairs arguments with the key of the unprefixed refusal. WeChat fails, so
            // method names are case-sensitive. rate x fails the number check, while 0, -1 and NaN
            // parse and then fail the rate check.
            String[][] cases = {
                {"default-method WeChat", "set-invalid-method"},
                {"default-method paypal", "set-invalid-method"},
                {"min-amount abc", "set-invalid-number"},
                {"max-daily-amount 1,5", "set-invalid-number"},
                {"rate 0", "set-invalid-rate"},
                {"rate -1", "set-invalid-rate"},
                {"rate NaN", "set-invalid-rate"},
                {"rate x", "set-invalid-number"},
                {"economy-type gold", "set-invalid-economy"},
                {"economy-enabled yes", "set-invalid-boolean"},
                {"commands-enabled 1", "set-invalid-boolean"},
                {"colour red", "set-unknown-option"},
                {"rate", "set-usage"},
            };
            for (String[] c : cases) {
                assertEquals(List.of(m(c[1])), h.console("yupay set " + c[0]), c[0]);
            }
            // Steve is not op here, so even a valid value gets the prefixed no-permission.
            assertEquals(List.of(p("no-permission")), h.as("Steve", "yupay set rate 2"));
            // The byte comparison shows no refused set rewrote or even reformatted config.yml.
            assertArrayEquals(before, Files.readAllBytes(configFile(h).toPath()));
        }
    }

    @Test
    void configShowsTheValuesInForce(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false, "pay.min-amount=1.5", "economy.type=playerpoints",
                "economy.rate=20", "commands.enabled=false")) {
            h.console("join Steve");
            List<String> expected = new ArrayList<>(List.of(m("config-header")));
            // max-amount and max-daily-amount are not overridden and show -1.0; numbers print as
            // doubles, so rate 20 shows 20.0.
            String[][] lines = {{"default-method", "wechat"}, {"min-amount", "1.5"}, {"max-amount", "-1.0"},
                {"max-daily-amount", "-1.0"}, {"economy-type", "playerpoints"}, {"economy-rate", "20.0"},
                {"economy-enabled", "true"}, {"commands-enabled", "false"}};
            for (String[] l : lines) {
                expected.add(m("config-line", "key", l[0], "value", l[1]));
            }
            expected.add(m("config-footer"));
            assertEquals(expected, h.console("yupay config"));
            assertEquals(List.of(p("no-permission")), h.as("Steve", "yupay config"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void reloadRereadsFilesRestartsServicesAndRegistersAliases(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true)) {
            h.console("join Steve");
            assertEquals(List.of(p("no-permission")), h.as("Steve", "yupay reload"));
            Path messages = new File(h.dataFolder(), "messages.yml").toPath();
            String text = Files.readString(messages);
            // Depends on this exact line in the copied messages.yml and fails early if its wording
            // changes.
            assertTrue(text.contains("reload-success: '&a配置与消息已重新加载。'"));
            Files.writeString(messages, text.replace("reload-success: '&a配置与消息已重新加载。'", "reload-success: '&a重读完毕'"));
            // Replaces the yupaypay alias list with donate and disables Alipay, then writes the
            // whole map back as YAML.
            Map<String, Object> cfg = config(h);
            ((Map<String, Object>) cfg.get("commands")).put("yupaypay", List.of("donate"));
            ((Map<String, Object>) cfg.get("alipay")).put("enabled", false);
            new YAMLMapper().writeValue(configFile(h), cfg);

            // The reply already uses the edited text, so messages were reread before replying.
            assertEquals(List.of(m("prefix") + "重读完毕"), h.console("yupay reload"));
            List<String> refused = h.as("Steve", "yupaypay 5 alipay link");
            // Only wechat is listed once Alipay is disabled.
            assertEquals(List.of(p("pay-method-not-found"), m("available-pay-methods", "methods", "wechat")), refused);
            // zanzhu, which the help test shows as the pay alias, no longer resolves after the
            // alias list is replaced.
            assertEquals(List.of("Unknown command."), h.as("Steve", "zanzhu 5"));
            assertTrue(h.as("Steve", "donate 5").contains(p("order-success")));
            String order = h.lastOrder();
            assertNotNull(h.gateway.codeUrl(order), "paid with WeChat");
            h.pay(order);
            // The payment goes through WeChat and credits 500.0 in Vault for 5.
            assertEquals(500.0, h.server.economy().getBalance(h.server.player("Steve")));
        }
    }

    @Test
    void convertMovesBalancesAtTheConversionRates(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false, "conversion-rates.points-to-vault=0.0125")) {
            h.console("join Steve");
            h.console("money Steve 10");
            h.console("points Steve 101");
            // 3.456 is debited exactly (10 − 3.456 = 6.544) but printed as 3.46; Steve gains 346
            // points (101 + 346 = 447).
            assertEquals(List.of(m("convert-success", "player", "Steve", "fromAmount", "3.46", "fromType", "vault",
                    "toAmount", "346.00", "toType", "points")), h.console("yupay convert Steve vault points 3.456"));
            assertEquals(6.544, h.server.economy().getBalance(h.server.player("Steve")), 1e-9);
            assertEquals(447, h.server.points().look(uuid(h, "Steve")));

            // 101 points at 0.0125 give 1.2625, printed and credited as 1.26; the points fall from
            // 447 to 346.
            assertEquals(List.of(m("convert-success", "player", "Steve", "fromAmount", "101.00", "fromType", "points",
                    "toAmount", "1.26", "toType", "vault")), h.console("yupay convert Steve points vault 101"));
            assertEquals(6.544 + 1.26, h.server.economy().getBalance(h.server.player("Steve")), 1e-9);
            assertEquals(346, h.server.points().look(uuid(h, "Steve")));
        }
    }

    @Test
    void convertRefusesWhatItCannotMove(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            h.console("join Steve");
            h.console("join Alex");
            h.console("money Steve 5");
            h.console("points Steve 50");
            // Rows hold the arguments, the message key, then placeholder pairs for m; the balances
            // are checked unchanged after all the refusals.
            String[][] cases = {
                {"Steve vault points 5.01", "convert-insufficient", "type", "vault", "balance", "5.00"},
                {"Steve points vault 51", "convert-insufficient", "type", "points", "balance", "50.00"},
                {"Steve vault points 5.00005", "convert-failed"}, // within the check's tolerance, refused by Vault
                {"Steve vault vault 1", "convert-same-type"},
                {"Steve vault points 0", "convert-invalid-amount"},
                {"Steve vault points -1", "convert-invalid-amount"},
                {"Steve vault points abc", "convert-invalid-amount"},
                {"Steve gold points 1", "convert-invalid-from"},
                {"Steve vault gold 1", "convert-invalid-to"},
                {"Nobody vault points 1", "player-not-found"},
                {"Steve vault points", "convert-usage"},
            };
            for (String[] c : cases) {
                String[] args = Arrays.copyOfRange(c, 2, c.length);
                assertEquals(List.of(m(c[1], args)), h.console("yupay convert " + c[0]), c[0]);
            }
            // Alex is not op, so the prefixed no-permission is expected.
            assertEquals(List.of(p("no-permission")), h.as("Alex", "yupay convert Alex vault points 1"));
            assertEquals(5.0, h.server.economy().getBalance(h.server.player("Steve")));
            assertEquals(50, h.server.points().look(uuid(h, "Steve")));
        }
    }

    @Test
    void cancelWithoutALockedMap(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            h.console("join Steve");
            // A player with nothing locked gets map-not-locked, and the console is refused as not
            // a player.
            assertEquals(List.of(m("map-not-locked")), h.as("Steve", "yupay cancel"));
            assertEquals(List.of(m("player-only")), h.console("yupay cancel"));
        }
    }

    @Test
    void helpAndTabCompletionFollowPermissions(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            h.console("join Steve");
            // A non-op sees four command lines naming the aliases zanzhu, paytop, paytotal and yp.
            List<String> player = List.of(m("help-header"), m("help-line-pay", "command", "zanzhu"),
                    m("help-line-paytop", "command", "paytop"), m("help-line-paytotal", "command", "paytotal"),
                    m("help-line-history", "command", "yp"), m("help-footer"));
            assertEquals(player, h.as("Steve", "yupay help"));
            assertEquals(List.of("pay", "top", "total", "history", "help", "cancel"), tab(h, "Steve yupay "));

            h.console("op Steve");
            // Header and the four player lines, then the admin lines all naming yp, then the
            // footer.
            List<String> op = new ArrayList<>(player.subList(0, 5));
            for (String key : List.of("help-line-yupay-reload", "help-line-set", "help-line-ban", "help-line-unban",
                    "help-line-convert", "help-line-config", "help-footer")) {
                op.add(m(key, "command", "yp"));
            }
            assertEquals(op, h.as("Steve", "yupay help"));
            assertEquals(List.of("pay", "top", "total", "history", "reload", "set", "convert", "ban", "unban", "config",
                    "help", "cancel"), tab(h, "Steve yupay "));
            assertEquals(List.of("wechat", "alipay"), tab(h, "Steve yupay set default-method "));
            // With vault as the source, vault itself is left out of the target suggestions.
            assertEquals(List.of("points"), tab(h, "Steve yupay convert Steve vault "));
        }
    }

    @Test
    void mapOutputModeFallsBackToLinkWithoutProtocolLib(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true, "qrcode.default-output-mode=map")) {
            // Without ProtocolLib, the configured map mode has been rewritten to link in
            // config.yml once the harness is up.
            assertEquals("link", at(config(h), "qrcode.default-output-mode"));
            h.console("join Steve");
            List<String> got = h.as("Steve", "yupaypay 5");
            String order = h.lastOrder();
            String code = h.gateway.codeUrl(order);
            // The link reply ends with a click target: a 200x200 QR image URL wrapping the encoded
            // WeChat code URL.
            assertTrue(got.stream().anyMatch(l -> l.endsWith(" <click: https://api.qrserver.com/v1/create-qr-code/?size=200x200&data="
                    + URLEncoder.encode(code, StandardCharsets.UTF_8) + ">")), got.toString());
            // Link mode puts no map item in the inventory.
            assertTrue(Arrays.stream(h.server.player("Steve").getInventory().getContents()).allMatch(i -> i == null));

            String text = Files.readString(configFile(h).toPath(), StandardCharsets.UTF_8);
            // Sets map with a trailing YAML comment and restarts; the value falls back to link
            // again, and the comment must not become part of the value.
            Files.writeString(configFile(h).toPath(), text.replaceFirst("default-output-mode: .*", "default-output-mode: map  # link、text 或 map"));
            h.restart();
            assertEquals("link", at(config(h), "qrcode.default-output-mode"), "the comment stays a comment");
        }
    }
}
