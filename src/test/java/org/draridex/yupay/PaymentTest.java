package org.draridex.yupay;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.gateway.PaymentGateway.Notification;

class PaymentTest {
    /**
     * The link reply is this prefix followed by the URL-encoded code URL the gateway issued for
     * the order.
     */
    static final String QR_API = "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=";
    static final String CREATING = "[YuPay] 正在创建订单，请稍候...";
    static final String WAITING = "等待支付中，支付完成后将自动发放奖励...";

    @Test
    void linkOrderPaidOverWechatPaysVaultMoneyRunsCommandsOnce(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true)) {
            h.server.console("join Steve");
            List<String> sent = h.as("Steve", "yupaypay 12.5");
            String order = h.lastOrder();
            assertEquals(List.of(CREATING, "[YuPay] 订单创建成功！请使用手机扫码支付：",
                    "[点击打开支付二维码] (金额: 12.5 元) <click: " + QR_API + URLEncoder.encode(h.gateway.codeUrl(order), UTF_8) + ">",
                    "支付方式: 微信支付", WAITING), sent);
            assertEquals(List.of("PENDING"), status(h, order));

            // 12.5 is credited as 1250; with 90 later credited as 9000 and 1 as 100, the balance
            // goes 1250, 10250, 10350.
            assertEquals(List.of("[YuPay] 支付成功！你获得了 1250 奖励，感谢你的支持！"), paid(h, order));
            assertEquals(List.of("SUCCESS"), status(h, order));
            assertEquals(1250, money(h));
            assertEquals(List.of("say 感谢 Steve 赞助了 12.5 元！"), h.server.dispatchedUnknown(), "below every threshold");

            h.as("Steve", "yupaypay 90");
            paid(h, h.lastOrder());
            assertEquals(10250, money(h));
            // subList(1, …) drops the thank-you from the first order, and the rest are sorted
            // because only which commands ran is asserted, not their order. The 90 order lifts the
            // recent total to 102.50, so the single-order, 24-hour and cumulative lines all
            // appear.
            List<String> commands = new ArrayList<>(h.server.dispatchedUnknown().subList(1, h.server.dispatchedUnknown().size()));
            commands.sort(null);
            assertEquals(List.of("give Steve diamond 1", "give Steve diamond 5", "say Steve 单笔赞助 90.00 元（满 50.0 元），获得 9000 点奖励！",
                    "say Steve 最近 24小时 内赞助了 102.50 元（满 50.0 元）！", "say Steve 累计赞助已达 100.0 元，感谢支持！",
                    "say 感谢 Steve 赞助了 90.0 元！"), commands);

            // The gateway notifies a paid order again (as real gateways retry): nothing is given twice.
            int dispatched = h.server.dispatchedUnknown().size();
            assertEquals(List.of(), paid(h, h.lastOrder()));
            assertEquals(10250, money(h));
            assertEquals(dispatched, h.server.dispatchedUnknown().size());

            h.as("Steve", "yupaypay 1");
            h.server.console("quit Steve");
            h.pay(h.lastOrder());
            assertEquals(10350, money(h), "paid after logging off");
        }
    }

    @Test
    void textOrderPaidOverAlipayAndFreeOrderGivesNothing(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true)) {
            h.server.console("join Steve");
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.GERMANY); // "8,00" as the default format: the gateway still gets 8.00
            List<String> sent;
            try {
                sent = h.as("Steve", "yupaypay 8 alipay text");
            } finally {
                // finally restores the previous default locale even if the command throws, so the
                // rest of the JVM does not keep running under the German format.
                Locale.setDefault(locale);
            }
            String order = h.lastOrder();
            assertEquals(List.of(CREATING, "订单创建成功！请使用手机扫码支付：", "请使用手机扫描下方二维码完成支付："), sent.subList(0, 3));
            assertEquals(List.of("支付方式: 支付宝支付", WAITING), sent.subList(sent.size() - 2, sent.size()));
            // Text mode sends three header lines, then the QR code drawn as text, then two footer
            // lines; the middle slice is turned back into an image and must decode to the
            // gateway's QR content for the order.
            assertEquals(h.gateway.qrCode(order), decode(textImage(sent.subList(3, sent.size() - 2))));

            assertEquals(List.of("[YuPay] 支付成功！你获得了 800 奖励，感谢你的支持！"), paid(h, order));
            assertEquals(List.of("SUCCESS"), status(h, order));
            assertEquals(800, money(h));
            assertEquals(List.of("say 感谢 Steve 赞助了 8.0 元！"), h.server.dispatchedUnknown());

            // -n makes a free order: its id starts with FREE_MC and it is marked SUCCESS when
            // paid, but neither the balance nor the command list changes.
            assertTrue(h.as("Steve", "yupaypay 60 alipay -n").contains("本次为无奖励赞助，支付后不会发放任何奖励。"));
            String free = h.lastOrder();
            assertTrue(free.startsWith("FREE_MC"), free);
            assertEquals(List.of("支付成功！感谢你的支持（本次为无奖励赞助）。"), paid(h, free));
            assertEquals(List.of("SUCCESS"), status(h, free));
            assertEquals(800, money(h));
            assertEquals(List.of("say 感谢 Steve 赞助了 8.0 元！"), h.server.dispatchedUnknown(), "no commands for a free order");
        }
    }

    @Test
    void mapOrderPaidGivesPlayerPointsAndTakesTheMapBack(@TempDir Path dir) throws Exception {
        // economy.type=playerpoints sends the reward to the points store, so Steve's points go to
        // 600 while the balance stays 0.
        try (Harness h = new Harness(dir.toFile(), true, "economy.type=playerpoints")) {
            h.server.console("join Steve");
            assertEquals(List.of(CREATING, "[YuPay] 订单创建成功！请使用手机扫码支付：",
                    "支付二维码地图已显示在你手中，请扫码支付；输入 /yupay cancel 可取消显示。", "支付方式: 微信支付"),
                    h.as("Steve", "yupaypay 6 wechat map"));
            String order = h.lastOrder();
            // Exactly one filled map must be in the inventory; the server renders its map id and
            // the picture is decoded.
            List<ItemStack> maps = items(h).stream().filter(i -> i.getType() == Material.FILLED_MAP).toList();
            assertEquals(1, maps.size(), items(h).toString());
            int id = ((MapMeta) maps.get(0).getItemMeta()).getMapId();
            assertEquals(h.gateway.codeUrl(order), decode(h.server.renderMap(id)));

            assertEquals(List.of("[YuPay] 支付成功！你获得了 600 奖励，感谢你的支持！"), paid(h, order));
            assertEquals(List.of("SUCCESS"), status(h, order));
            assertEquals(600, h.server.points().look(h.server.player("Steve").getUniqueId()));
            assertEquals(0, money(h));
            assertEquals(List.of(), items(h), "the map is taken back");

            // 36 stacks of 64 diamonds fill the 36 storage slots of a player inventory and leave
            // no room for a map, so the second map order fails right after the creating line.
            for (int i = 0; i < 36; i++) {
                h.server.player("Steve").getInventory().addItem(new ItemStack(Material.DIAMOND, 64));
            }
            assertEquals(List.of(CREATING, "二维码地图生成失败，请改用链接或文字模式。"), h.as("Steve", "yupaypay 6 wechat map"));
        }
    }

    @Test
    void refusedPaymentsMakeNoOrder(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true, "pay.min-amount=1", "pay.max-amount=500", "pay.max-daily-amount=100")) {
            h.server.console("join Steve");
            // 0.5 and 501 lie inside 0.01 to 99999 and are refused by the configured 1 and 500
            // limits with their own messages; abc, NaN, 0.001 and 100000 all get this generic
            // reply.
            String invalid = "[YuPay] 金额无效，请输入 0.01 ~ 99999 之间的数字。";
            Map<String, List<String>> refusals = Map.of(
                    "yupaypay 0.5", List.of("[YuPay] 赞助金额不能低于 1.0 元。"),
                    "yupaypay 501", List.of("[YuPay] 单笔赞助金额不能超过 500.0 元。"),
                    "yupaypay 5 paypal link", List.of("[YuPay] 该支付方式不可用。", "可用的支付方式: wechat, alipay"),
                    "yupaypay abc", List.of(invalid),
                    "yupaypay NaN", List.of(invalid),
                    "yupaypay 0.001", List.of(invalid),
                    "yupaypay 100000", List.of(invalid));
            // Each refusal uses its line as the failure message; Map.of gives no fixed order,
            // which does not matter because the count below must stay 0.
            refusals.forEach((line, reply) -> assertEquals(reply, h.as("Steve", line), line));
            assertEquals(List.of("0"), h.sql("SELECT COUNT(*) FROM yupay_orders"));

            h.as("Steve", "yupaypay 60");
            paid(h, h.lastOrder());
            // With a daily cap of 100 and 60 already paid, 40.01 would reach 100.01 and is refused
            // without an order, while 40 lands exactly on 100 and creates one.
            assertEquals(List.of("[YuPay] 超出每日赞助上限 100.0 元，请明天再来。"), h.as("Steve", "yupaypay 40.01"));
            assertEquals(List.of("1"), h.sql("SELECT COUNT(*) FROM yupay_orders"));
            assertEquals(CREATING, h.as("Steve", "yupaypay 40").get(0), "reaching the cap exactly is allowed");
            assertEquals(List.of("2"), h.sql("SELECT COUNT(*) FROM yupay_orders"));

            // After the ban, the refusal quotes the reason given on the command line and the order
            // count stays at 2.
            assertEquals(List.of("已禁止 Steve 赞助。"), h.console("yupay ban Steve 原因"));
            assertEquals(List.of("[YuPay] 你已被禁止赞助，原因: 原因"), h.as("Steve", "yupaypay 5"));
            assertEquals(List.of("2"), h.sql("SELECT COUNT(*) FROM yupay_orders"));
        }
    }

    @Test
    void callbackServerAnswersByMethodPathSizeAndAddress(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true, "callback.max-body-size=1024")) {
            String notify = "/pay/wechat/notify";
            // A GET on the notify path answers 200 ok; an unknown path gets 404, another method
            // 405, and a 1025-byte body, one byte past the 1024 limit, 413.
            assertResponse(200, "{\"status\":\"ok\"}", http(h, "GET", notify, null));
            assertResponse(404, "{\"code\":\"FAIL\",\"message\":\"Not Found\"}", http(h, "POST", "/pay/other/notify", "{}"));
            assertResponse(405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}", http(h, "PUT", notify, "{}"));
            assertResponse(413, "{\"code\":\"FAIL\",\"message\":\"Request Entity Too Large\"}", http(h, "POST", notify, "x".repeat(1025)));

            Path config = h.dataFolder().toPath().resolve("config.yml");
            Files.writeString(config, Files.readString(config).replace("allowed-ips: []", "allowed-ips: ['10.9.9.9']"));
            assertEquals(List.of("[YuPay] 配置与消息已重新加载。"), h.console("yupay reload"));
            assertResponse(403, "{\"code\":\"FAIL\",\"message\":\"Forbidden\"}", http(h, "GET", notify, null));
        }
    }

    @Test
    void notificationsFailingVerificationChangeNothing(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir.toFile(), true)) {
            h.server.console("join Steve");
            h.as("Steve", "yupaypay 60");
            String wechat = h.lastOrder();
            h.as("Steve", "yupaypay 60 alipay");
            String alipay = h.lastOrder();
            // Clearing Steve's messages here lets the last check show that no refused notification
            // told him anything.
            h.server.player("Steve").clearReceived();

            Notification noHeader = h.gateway.wechatNotification(wechat);
            // Each wechat case breaks one check: the serial header is removed, the timestamp is
            // 600 seconds old, or the body is edited after signing.
            noHeader.headers.remove("Wechatpay-Serial");
            assertRefused(400, "{\"code\":\"FAIL\",\"message\":\"签名头缺失\"}", noHeader);
            assertRefused(400, "{\"code\":\"FAIL\",\"message\":\"时间戳过期\"}",
                    h.gateway.wechatNotification(wechat, "SUCCESS", System.currentTimeMillis() / 1000 - 600));
            Notification tampered = h.gateway.wechatNotification(wechat);
            tampered.body = tampered.body.replace("支付成功", "支付完成");
            assertRefused(400, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}", tampered);

            Notification unsigned = h.gateway.alipayNotification(alipay, "TRADE_SUCCESS");
            // total_amount is raised without signing again, so the signature fails; the next case
            // signs a foreign app_id correctly, so only the app id check fails. The form body is
            // rebuilt from params after each change.
            unsigned.params.put("total_amount", "6000.00");
            unsigned.body = Notification.form(unsigned.params);
            assertRefused(400, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}", unsigned);
            Notification otherApp = h.gateway.alipayNotification(alipay, "TRADE_SUCCESS");
            otherApp.params.put("app_id", "2021000000000001");
            otherApp.params.put("sign", h.gateway.alipaySign(otherApp.params));
            otherApp.body = Notification.form(otherApp.params);
            assertRefused(400, "{\"code\":\"FAIL\",\"message\":\"app_id 不匹配\"}", otherApp);
            // trade.query: not paid; anything but "success" makes the gateway notify again later
            assertRefused(500, "{\"code\":\"FAIL\",\"message\":\"订单未到账\"}", h.gateway.alipayNotification(alipay, "TRADE_SUCCESS"));

            // waitIdle lets any work started by the notifications finish first, so two PENDING
            // orders, a zero balance, no commands and no messages show that nothing was applied.
            h.server.waitIdle();
            assertEquals(List.of("PENDING", "PENDING"), h.sql("SELECT status FROM yupay_orders ORDER BY id"));
            assertEquals(0, money(h));
            assertEquals(List.of(), h.server.dispatchedUnknown());
            assertEquals(List.of(), h.server.player("Steve").received());
        }
    }

    /** The buyer pays; what Steve is told. */
    private static List<String> paid(Harness h, String order) {
        // Always reads Steve's messages, whichever player placed the order.
        h.server.player("Steve").clearReceived();
        h.pay(order);
        return h.server.player("Steve").received();
    }

    private static List<String> status(Harness h, String order) throws Exception {
        return h.sql("SELECT status FROM yupay_orders WHERE order_id = ?", order);
    }

    private static double money(Harness h) {
        return h.server.economy().getBalance(h.server.player("Steve"));
    }

    private static List<ItemStack> items(Harness h) {
        // getContents holds null for empty slots; filtering them out leaves only real stacks, so
        // an empty inventory gives an empty list.
        return Arrays.stream(h.server.player("Steve").getInventory().getContents()).filter(Objects::nonNull).toList();
    }

    private static void assertRefused(int status, String body, Notification n) throws Exception {
        n.send();
        // Status and body are joined into one string so a failing assertion shows both at once.
        assertEquals(status + " " + body, n.status + " " + n.responseBody);
    }

    private static void assertResponse(int status, String body, HttpResponse<String> response) {
        assertEquals(status + " " + body, response.statusCode() + " " + response.body());
    }

    private static HttpResponse<String> http(Harness h, String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + h.port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The chat QR: '█' takes two characters and is a dark module, ' ' a light one; drawn 4 px a module in a white border. */
    private static BufferedImage textImage(List<String> lines) {
        List<boolean[]> rows = new ArrayList<>();
        int width = 0;
        for (String line : lines) {
            boolean[] row = new boolean[line.length()];
            int n = 0;
            // The index steps 2 after '█' and 1 after anything else, so "██ ██" gives dark, light,
            // dark: three modules from five characters. row is sized by characters, an upper
            // bound, and is trimmed to n.
            for (int i = 0; i < line.length(); i += line.charAt(i) == '█' ? 2 : 1) {
                row[n++] = line.charAt(i) == '█';
            }
            rows.add(Arrays.copyOf(row, n));
            // width is the longest row; shorter rows are padded light by the bounds check below.
            width = Math.max(width, n);
        }
        int scale = 4, border = 16;
        // Each module is 4×4 pixels inside a 16-pixel white border, 4 modules wide, so a 25-module
        // code becomes 25·4 + 32 = 132 pixels square.
        BufferedImage image = new BufferedImage(width * scale + 2 * border, rows.size() * scale + 2 * border, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int mx = (x - border) / scale, my = (y - border) / scale;
                // The x >= border and y >= border tests are needed because integer division rounds
                // toward zero: x = 13 gives (13 - 16) / 4 = 0, which would paint border pixels
                // from column 0.
                boolean dark = x >= border && y >= border && my < rows.size() && mx < rows.get(my).length && rows.get(my)[mx];
                image.setRGB(x, y, dark ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }

    private static String decode(BufferedImage image) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w));
        // PURE_BARCODE tells the reader that the image holds only the code on a plain background;
        // decode throws when it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
