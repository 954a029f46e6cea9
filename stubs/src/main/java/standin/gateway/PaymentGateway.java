// Stand-in for the WeChat Pay / Alipay gateways: Native prepay, alipay.trade.precreate/query, and paying orders.
package standin.gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import standin.gateway.GatewayNet.Exchange;

/**
 * One HTTPS server on loopback answering for api.mch.weixin.qq.com and openapi.alipay.com, reached through the
 * ProxySelector and CONNECT proxy it installs in this JVM. Orders stay unpaid until {@link #pay(String)}.
 * Start it before the payment SDKs build their HTTP clients: they read the proxy selector and trust store then.
 */
public final class PaymentGateway {
    private static final Logger LOG = Logger.getLogger("standin.gateway");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final ZoneOffset CST = ZoneOffset.ofHours(8);
    private static final String DIGITS = "0123456789";
    private static PaymentGateway running;
    private static GatewayNet.Selector selector;
    private static boolean trustInstalled;

    private final File dir;
    private final GatewayKeys keys;
    /**
     * The two real gateways are separate systems, but both kinds of order share this one map keyed
     * by out_trade_no, so a number already used for one gateway is refused by the other.
     */
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private GatewayNet.Listener https, proxy;

    private static final class Order {
        final boolean wechat;
        final String no, amount, subject, notifyUrl, code, tradeNo, buyer;
        final int fen;
        /**
         * On the real gateways an order is paid when a buyer pays it; here only pay() or
         * markPaid() set this, and an unpaid order never closes or times out.
         */
        volatile ZonedDateTime paidAt;

        Order(boolean wechat, String no, BigDecimal yuan, String subject, String notifyUrl, String code) {
            this.wechat = wechat;
            this.no = no;
            this.amount = yuan.setScale(2).toPlainString();
            this.fen = yuan.movePointRight(2).intValue();
            this.subject = subject;
            this.notifyUrl = notifyUrl;
            this.code = code;
            this.tradeNo = wechat ? "4200" + GatewayKeys.random(DIGITS, 24)
                    : now().format(DateTimeFormatter.BASIC_ISO_DATE) + "22001" + GatewayKeys.random(DIGITS, 15);
            this.buyer = wechat ? "o" + GatewayKeys.random(GatewayKeys.ALNUM, 27) : "2088" + GatewayKeys.random(DIGITS, 12);
        }
    }

    private PaymentGateway(File dir, GatewayKeys keys) {
        this.dir = dir;
        this.keys = keys;
    }

    /** Starts the gateway, or returns the one already running in this JVM; keys are made once and kept in dir. */
    public static synchronized PaymentGateway start(File dir) throws Exception {
        if (running != null) return running;
        dir.mkdirs();
        PaymentGateway g = new PaymentGateway(dir, GatewayKeys.loadOrCreate(dir));
        KeyStore ks = GatewayNet.serverKeyStore();
        if (!trustInstalled) GatewayNet.installTrust(ks, dir);
        trustInstalled = true;
        g.https = GatewayNet.httpsServer(GatewayNet.serverContext(ks), g::handle);
        g.proxy = GatewayNet.connectProxy(g.https.port());
        if (selector == null) selector = new GatewayNet.Selector(ProxySelector.getDefault());
        selector.proxyPort = g.proxy.port();
        ProxySelector.setDefault(selector);
        running = g;
        LOG.info("payment gateway stand-in on https://127.0.0.1:" + g.https.port() + " via proxy 127.0.0.1:" + g.proxy.port()
                + "; plugin config in " + g.configSnippet());
        return g;
    }

    public void stop() {
        synchronized (PaymentGateway.class) {
            if (running != this) return;
            running = null;
            selector.proxyPort = 0;
            if (ProxySelector.getDefault() == selector) ProxySelector.setDefault(selector.previous);
        }
        proxy.close();
        https.close();
    }

    // ------------------------------------------------------------------ paying

    /** The buyer scans and pays: marks the order paid, sends its notification, returns one status line. */
    public String pay(String outTradeNo) {
        Order o = find(outTradeNo);
        if (o == null) return "scan " + outTradeNo + ": no such order at the payment gateway stand-in";
        String what = (o.wechat ? "WeChat Pay" : "Alipay") + " order " + o.no + " (" + o.amount + " CNY) "
                + (o.paidAt != null ? "already paid, notified again" : "paid");
        // No real gateway has a call that pays an order; this stands for the buyer's scan, and on
        // an order already paid it sends the notification again.
        markPaid(o.no);
        Notification n = o.wechat ? wechatNotification(o.no) : alipayNotification(o.no, "TRADE_SUCCESS");
        try {
            n.send();
            String answer = n.responseBody.length() > 200 ? n.responseBody.substring(0, 200) + "..." : n.responseBody;
            return what + "; notify " + n.url + " -> HTTP " + n.status + " " + answer.replace('\n', ' ');
        } catch (IOException e) {
            return what + "; notify " + n.url + " -> failed: " + e;
        }
    }

    /** Marks the order paid without notifying; false for an unknown order. */
    public boolean markPaid(String outTradeNo) {
        Order o = find(outTradeNo);
        if (o != null && o.paidAt == null) o.paidAt = now();
        return o != null;
    }

    public boolean isPaid(String outTradeNo) {
        Order o = find(outTradeNo);
        return o != null && o.paidAt != null;
    }

    /** The code_url the WeChat prepay of this order answered, or null. */
    public String codeUrl(String outTradeNo) {
        Order o = find(outTradeNo);
        return o != null && o.wechat ? o.code : null;
    }

    /** The qr_code the Alipay precreate of this order answered, or null. */
    public String qrCode(String outTradeNo) {
        Order o = find(outTradeNo);
        return o != null && !o.wechat ? o.code : null;
    }

    /** A signed WeChat TRANSACTION.SUCCESS notification for an existing WeChat order; not sent. */
    public Notification wechatNotification(String outTradeNo) {
        return wechatNotification(outTradeNo, "SUCCESS", System.currentTimeMillis() / 1000);
    }

    /** The same with another trade_state (NOTPAY, CLOSED...) or Wechatpay-Timestamp. */
    public Notification wechatNotification(String outTradeNo, String tradeState, long epochSeconds) {
        Order o = order(outTradeNo, true);
        String nonce = GatewayKeys.random(GatewayKeys.ALNUM, 12);
        String cipher = encrypt(GSON.toJson(transaction(o, tradeState)), nonce, "transaction");
        Notification out = new Notification(o.notifyUrl, GSON.toJson(json("id", UUID.randomUUID().toString(),
                "create_time", now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), "resource_type", "encrypt-resource",
                "event_type", "TRANSACTION." + tradeState, "summary", "SUCCESS".equals(tradeState) ? "支付成功" : tradeState,
                "resource", json("original_type", "transaction", "algorithm", "AEAD_AES_256_GCM", "ciphertext", cipher,
                        "associated_data", "transaction", "nonce", nonce))), null);
        out.headers.put("Content-Type", "application/json");
        out.headers.putAll(wechatHeaders(out.body, epochSeconds));
        return out;
    }

    /** Wechatpay-Timestamp/Nonce/Signature/Serial/Signature-Type headers signing body with the platform key. */
    public Map<String, String> wechatHeaders(String body, long epochSeconds) {
        String nonce = GatewayKeys.random(GatewayKeys.ALNUM, 32);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Wechatpay-Timestamp", String.valueOf(epochSeconds));
        h.put("Wechatpay-Nonce", nonce);
        h.put("Wechatpay-Signature", GatewayKeys.sign(keys.wxPlatform.getPrivate(), epochSeconds + "\n" + nonce + "\n" + body + "\n"));
        h.put("Wechatpay-Serial", keys.wxPublicKeyId);
        h.put("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048");
        return h;
    }

    /** A signed Alipay trade_status_sync form for an existing Alipay order; not sent, the order not marked paid. */
    public Notification alipayNotification(String outTradeNo, String tradeStatus) {
        Order o = order(outTradeNo, false);
        boolean paid = tradeStatus.startsWith("TRADE_");
        Map<String, String> p = new LinkedHashMap<>();
        json("notify_time", aliTime(now()), "notify_type", "trade_status_sync", "notify_id", GatewayKeys.random(DIGITS + "abcdef", 34),
                "app_id", keys.aliAppId, "auth_app_id", keys.aliAppId, "charset", "utf-8", "version", "1.0", "sign_type", "RSA2",
                "trade_no", o.tradeNo, "out_trade_no", o.no, "trade_status", tradeStatus, "total_amount", o.amount,
                "receipt_amount", paid ? o.amount : null, "buyer_pay_amount", paid ? o.amount : null,
                "gmt_payment", paid ? aliTime(o.paidAt != null ? o.paidAt : now()) : null, "buyer_id", o.buyer, "subject", o.subject)
                .forEach((k, v) -> p.put(k, (String) v));
        p.put("sign", alipaySign(p));
        Notification out = new Notification(o.notifyUrl, Notification.form(p), p);
        out.headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return out;
    }

    /** RSA2 with the Alipay platform key over the sorted non-empty params except sign and sign_type. */
    public String alipaySign(Map<String, String> params) {
        Map<String, String> p = new TreeMap<>(params);
        p.remove("sign_type");
        return GatewayKeys.sign(keys.aliPlatform.getPrivate(), signContent(p));
    }

    // ------------------------------------------------------------------ key material

    public File dir() { return dir; }
    public File configSnippet() { return new File(dir, "config-snippet.yml"); }
    public File wechatPrivateKeyFile() { return new File(dir, "pems/" + GatewayKeys.PRIVATE_PEM); }
    public File wechatPublicKeyFile() { return new File(dir, "pems/" + GatewayKeys.PUBLIC_PEM); }
    public String wechatMchId() { return keys.wxMchId; }
    public String wechatAppId() { return keys.wxAppId; }
    public String wechatSerialNo() { return keys.wxSerialNo; }
    public String wechatPublicKeyId() { return keys.wxPublicKeyId; }
    public String wechatApiV3Key() { return keys.wxApiV3Key; }
    public String alipayAppId() { return keys.aliAppId; }
    /** Base64 PKCS#8, for alipay.merchant-private-key. */
    public String alipayMerchantPrivateKey() { return GatewayKeys.b64(keys.aliApp.getPrivate().getEncoded()); }
    /** Base64 X.509, for alipay.alipay-public-key. */
    public String alipayPublicKey() { return GatewayKeys.b64(keys.aliPlatform.getPublic().getEncoded()); }
    public int httpsPort() { return https.port(); }
    public int proxyPort() { return proxy.port(); }

    // ------------------------------------------------------------------ the gateway APIs

    private void handle(Exchange ex) {
        if (ex.path.startsWith("/v3/")) wechat(ex);
        else if (ex.path.equals("/gateway.do")) alipay(ex);
        else ex.reply(404, "text/plain", "not found", Map.of());
    }

    private void wechat(Exchange ex) {
        Map<String, String> auth = new TreeMap<>();
        String header = ex.headers.getOrDefault("Authorization", "");
        if (header.startsWith("WECHATPAY2-SHA256-RSA2048 ")) {
            for (String part : header.substring(26).split(",")) {
                int i = part.indexOf('=');
                if (i > 0) auth.put(part.substring(0, i).trim(), part.substring(i + 1).trim().replaceAll("^\"|\"$", ""));
            }
        }
        String signed = ex.method + "\n" + ex.path + (ex.query == null ? "" : "?" + ex.query) + "\n" + auth.get("timestamp")
                + "\n" + auth.get("nonce_str") + "\n" + ex.body + "\n";
        if (!keys.wxMchId.equals(auth.get("mchid")) || !keys.wxSerialNo.equals(auth.get("serial_no"))
                || !GatewayKeys.verify(keys.wxMerchant.getPublic(), signed, String.valueOf(auth.get("signature")))) {
            wxReply(ex, 401, wxError("SIGN_ERROR", "签名错误，请检查后再试"));
        } else if (ex.method.equals("POST") && ex.path.equals("/v3/pay/transactions/native")) {
            JsonObject req = JsonParser.parseString(ex.body).getAsJsonObject();
            String no = str(req, "out_trade_no"), desc = str(req, "description"), notify = str(req, "notify_url");
            JsonObject amount = req.has("amount") ? req.getAsJsonObject("amount") : new JsonObject();
            int total = amount.has("total") ? amount.get("total").getAsInt() : 0;
            if (no.isEmpty() || desc.isEmpty() || notify.isEmpty() || total <= 0) {
                wxReply(ex, 400, wxError("PARAM_ERROR", "缺少参数或参数错误: out_trade_no/description/notify_url/amount.total"));
                return;
            } else if (!keys.wxAppId.equals(str(req, "appid")) || !keys.wxMchId.equals(str(req, "mchid"))) {
                wxReply(ex, 400, wxError("APPID_MCHID_NOT_MATCH", "appid和mch_id不匹配"));
                return;
            }
            Order o = orders.computeIfAbsent(no, k -> new Order(true, no, BigDecimal.valueOf(total, 2), desc, notify,
                    "weixin://wxpay/bizpayurl?pr=" + GatewayKeys.random(GatewayKeys.ALNUM, 11)));
            if (!o.wechat || o.paidAt != null) {
                wxReply(ex, 400, o.wechat ? wxError("ORDERPAID", "该订单已支付") : wxError("INVALID_REQUEST", "商户订单号重复"));
                return;
            }
            LOG.info("WeChat prepay " + no + " " + o.amount + " CNY, notify " + notify);
            wxReply(ex, 200, "{\"code_url\":\"" + o.code + "\"}");
        } else if (ex.method.equals("GET") && ex.path.startsWith("/v3/pay/transactions/out-trade-no/")) {
            // The real query also requires a mchid query parameter; here the query string only
            // enters the signed text, and its value is not checked.
            Order o = orders.get(URLDecoder.decode(ex.path.substring(34), UTF_8));
            if (o == null || !o.wechat) wxReply(ex, 404, wxError("ORDER_NOT_EXIST", "订单不存在"));
            else wxReply(ex, 200, GSON.toJson(transaction(o, o.paidAt != null ? "SUCCESS" : "NOTPAY")));
        } else {
            // The real WeChat Pay API also has closing, refunds and more; here any other path
            // under /v3/ gets this 404.
            wxReply(ex, 404, wxError("NOT_FOUND", "the stand-in serves Native prepay and query by out_trade_no only"));
        }
    }

    private void alipay(Exchange ex) {
        Map<String, String> p = new TreeMap<>();
        for (String form : new String[] {ex.query, ex.body}) {
            for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        String method = p.getOrDefault("method", "");
        String sign = p.remove("sign");
        Map<String, Object> r;
        if (!keys.aliAppId.equals(p.get("app_id"))) {
            r = aliResult("40002", "Invalid Arguments", "isv.invalid-app-id", "无效的AppID参数");
        } else if (sign == null || !GatewayKeys.verify(keys.aliApp.getPublic(), signContent(p), sign)) {
            r = aliResult("40002", "Invalid Arguments", "isv.invalid-signature", "验签出错，建议检查签名字符串或签名私钥与应用公钥是否匹配");
        } else {
            JsonObject biz = JsonParser.parseString(p.getOrDefault("biz_content", "{}")).getAsJsonObject();
            String no = str(biz, "out_trade_no");
            if (method.equals("alipay.trade.precreate")) {
                r = precreate(biz, no, p.getOrDefault("notify_url", ""));
            } else if (method.equals("alipay.trade.query")) {
                Order o = orders.values().stream().filter(x -> !x.wechat && (x.no.equals(no) || x.tradeNo.equals(str(biz, "trade_no"))))
                        .findFirst().orElse(null);
                boolean paid = o != null && o.paidAt != null;
                r = o == null ? aliResult("40004", "Business Failed", "ACQ.TRADE_NOT_EXIST", "交易不存在")
                        : json("code", "10000", "msg", "Success", "trade_no", o.tradeNo, "out_trade_no", o.no,
                                "trade_status", paid ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY", "total_amount", o.amount,
                                "buyer_user_id", paid ? o.buyer : null, "buyer_pay_amount", paid ? o.amount : null,
                                "receipt_amount", paid ? o.amount : null, "send_pay_date", paid ? aliTime(o.paidAt) : null);
            } else {
                // The real gateway has many more methods, such as alipay.trade.close and
                // alipay.trade.refund; here any other method gets this error.
                r = aliResult("40004", "Business Failed", "isv.invalid-method", "the stand-in serves precreate and query only");
            }
        }
        // The SDK checks the sign against the exact text of the object that follows "<method>_response":.
        String content = GSON.toJson(r);
        String root = method.isEmpty() ? "error_response" : method.replace('.', '_') + "_response";
        ex.reply(200, "application/json;charset=utf-8", "{\"" + root + "\":" + content + ",\"sign\":\""
                + GatewayKeys.sign(keys.aliPlatform.getPrivate(), content) + "\"}", Map.of());
    }

    private Map<String, Object> precreate(JsonObject biz, String no, String notify) {
        BigDecimal yuan = str(biz, "total_amount").matches("\\d+(\\.\\d{1,2})?") ? new BigDecimal(str(biz, "total_amount")) : BigDecimal.ZERO;
        String subject = str(biz, "subject");
        if (no.isEmpty() || subject.isEmpty() || yuan.signum() <= 0) {
            return aliResult("40002", "Invalid Arguments", "isv.invalid-parameter", "参数无效: out_trade_no/total_amount/subject");
        }
        Order o = orders.computeIfAbsent(no, k -> new Order(false, no, yuan, subject, notify,
                "https://qr.alipay.com/" + GatewayKeys.random("abcdefghijklmnopqrstuvwxyz0123456789", 22)));
        if (o.wechat || o.paidAt != null) return aliResult("40004", "Business Failed", "ACQ.TRADE_HAS_SUCCESS", "交易已被支付");
        LOG.info("Alipay precreate " + no + " " + o.amount + " CNY, notify " + notify);
        return json("code", "10000", "msg", "Success", "out_trade_no", no, "qr_code", o.code);
    }

    // ------------------------------------------------------------------ helpers

    private Order find(String no) {
        return no == null ? null : orders.get(no);
    }

    private Order order(String no, boolean wechat) {
        Order o = find(no);
        if (o == null || o.wechat != wechat) {
            throw new IllegalArgumentException("no " + (wechat ? "WeChat" : "Alipay") + " order " + no + " at the gateway stand-in");
        }
        return o;
    }

    private Map<String, Object> transaction(Order o, String state) {
        boolean ok = state.equals("SUCCESS");
        return json("appid", keys.wxAppId, "mchid", keys.wxMchId, "out_trade_no", o.no, "transaction_id", o.tradeNo,
                "trade_type", "NATIVE", "trade_state", state, "trade_state_desc", ok ? "支付成功" : state.equals("NOTPAY") ? "未支付" : state,
                "bank_type", "OTHERS", "attach", "", "success_time", ok ? (o.paidAt != null ? o.paidAt : now()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) : null,
                "payer", json("openid", o.buyer),
                "amount", json("total", o.fen, "payer_total", o.fen, "currency", "CNY", "payer_currency", "CNY"));
    }

    /** An ordered JSON object from key, value pairs; null values are left out. */
    private static Map<String, Object> json(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private void wxReply(Exchange ex, int status, String body) {
        Map<String, String> h = wechatHeaders(body, System.currentTimeMillis() / 1000);
        h.remove("Wechatpay-Signature-Type");
        h.put("Request-ID", UUID.randomUUID().toString());
        ex.reply(status, "application/json; charset=utf-8", body, h);
    }

    private static String wxError(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    private static Map<String, Object> aliResult(String code, String msg, String subCode, String subMsg) {
        return json("code", code, "msg", msg, "sub_code", subCode, "sub_msg", subMsg);
    }

    /** key=value of the sorted map without sign, empty ones left out, joined with '&'. */
    private static String signContent(Map<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        sorted.forEach((k, v) -> {
            if (!k.isEmpty() && !k.equals("sign") && v != null && !v.isEmpty()) sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v);
        });
        return sb.toString();
    }

    private String encrypt(String plain, String nonce, String aad) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.wxApiV3Key.getBytes(UTF_8), "AES"),
                    new GCMParameterSpec(128, nonce.getBytes(UTF_8)));
            c.updateAAD(aad.getBytes(UTF_8));
            return GatewayKeys.b64(c.doFinal(plain.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static ZonedDateTime now() {
        return ZonedDateTime.now(CST).withNano(0);
    }

    private static String aliTime(ZonedDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * A notification as the gateway sends it. Fields are open so a test can tamper with them before {@link #send()};
     * for Alipay, after changing {@link #params} set {@code body = Notification.form(params)}.
     */
    public static final class Notification {
        public String url;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String body;
        /** Alipay: the form fields in the order sent, with sign and sign_type; WeChat: null. */
        public final Map<String, String> params;
        /** Set by {@link #send()}: what the plugin answered. */
        public int status;
        public String responseBody;

        Notification(String url, String body, Map<String, String> params) {
            this.url = url;
            this.body = body;
            this.params = params;
        }

        /** POSTs it straight to its URL (no proxy); returns the HTTP status the plugin answered. */
        public int send() throws IOException {
            // The real gateways POST from their own servers, which cannot reach a loopback URL,
            // and retry a notification the merchant does not acknowledge; here the POST goes from
            // this JVM with no proxy, once per call, and the answer is only recorded.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            headers.forEach(c::setRequestProperty);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(UTF_8));
            }
            status = c.getResponseCode();
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                responseBody = in == null ? "" : new String(in.readAllBytes(), UTF_8);
            }
            return status;
        }

        /** application/x-www-form-urlencoded, UTF-8. */
        public static String form(Map<String, String> params) {
            StringBuilder sb = new StringBuilder();
            params.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(k, UTF_8))
                    .append('=').append(URLEncoder.encode(v, UTF_8)));
            return sb.toString();
        }
    }
}
