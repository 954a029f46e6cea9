/*
 * Creates Alipay face-to-face payment QR codes and checks asynchronous payment notifications,
 * sharing one client built from the plugin config. The constructor validates the app id and keys,
 * chooses public-key or certificate signing from alipay.mode and keeps that choice in signMode.
 * createOrder, signature checks and order queries all read signMode to pick execute or
 * certificateExecute. createOrder precreates a trade and returns the QR code content, or null on
 * failure. The inner callback handler checks method, signature, app id and trade status, confirms
 * the trade with a query, and only then schedules processPayment on the server's main thread.
 */
package org.draridex.yupay.service;

import com.alipay.api.AlipayClient;
import com.alipay.api.AlipayConfig;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.internal.util.AlipayLogger;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

import mapkit.PaymentHandler;

public class AlipayService extends PaymentHandler {

    /**
     * Built once in the constructor and reused for every precreate and query call, including those
     * made by the inner callback handler.
     */
    AlipayClient client;

    /**
     * Read once at construction with a placeholder default, so config changes take effect only
     * when a new service is built; sent with every precreate request.
     */
    private final String notifyUrl;
    private final String returnUrl;

    final String signMode; // public_key 或 cert

    public AlipayService(Yupay plugin) {
        super(plugin, "支付宝支付");

        // 日志
        AlipayLogger.setNeedEnableLogger(
                Boolean.parseBoolean(plugin.getConfig().getString("alipay.logger", "true")));

        this.notifyUrl = plugin.getConfig().getString(
                "alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify");
        this.returnUrl = plugin.getConfig().getString(
                "alipay.return-url", "http://your-server.com/return");
        // Lower-cased with Locale.ROOT, so "CERT" and "cert" match whatever the server locale; any
        // value other than "cert" selects public-key mode.
        this.signMode = plugin.getConfig().getString("alipay.mode", "public_key").toLowerCase(Locale.ROOT);

        try {
            String appId = this.plugin.getConfig().getString("alipay.app-id");
            String privateKey = this.plugin.getConfig().getString("alipay.merchant-private-key");

            // Missing settings are logged and thrown as IllegalStateException. The catch below
            // logs again and wraps it in a RuntimeException, so construction fails rather than
            // leaving client unset.
            if (appId == null || appId.isEmpty()) {
                this.plugin.getLogger().severe(messages.getPlainMessage("log-alipay-missing-appid"));
                throw new IllegalStateException("支付宝支付配置错误：未设置 app-id！");
            }
            if (privateKey == null || privateKey.isEmpty()) {
                this.plugin.getLogger().severe(messages.getPlainMessage("log-alipay-missing-private-key"));
                throw new IllegalStateException("支付宝支付配置错误：未设置商户私钥！");
            }

            AlipayConfig config = new AlipayConfig();
            // Production gateway with JSON, UTF-8 and RSA2 signing; callbacks are verified with
            // the same RSA2 type.
            config.setServerUrl("https://openapi.alipay.com/gateway.do");
            config.setAppId(appId);
            config.setPrivateKey(privateKey);
            config.setFormat("json");
            config.setCharset("UTF-8");
            config.setSignType("RSA2");

            // 证书模式：配置证书路径
            if ("cert".equals(signMode)) {
                // Each unset key falls back to a default file name under the data folder's certs
                // directory, so an empty alipay.alipay-root-cert-path resolves to
                // certs/alipayRootCert.crt there.
                String appCertPath = resolveCertPath("alipay.app-cert-path", "appCertPublicKey.crt");
                String alipayCertPath = resolveCertPath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                String rootCertPath = resolveCertPath("alipay.alipay-root-cert-path", "alipayRootCert.crt");
                config.setAppCertPath(appCertPath);
                config.setAlipayPublicCertPath(alipayCertPath);
                config.setRootCertPath(rootCertPath);
                this.plugin.getLogger().info(messages.getPlainMessage("log-alipay-cert-mode-enabled"));
            } else {
                // 公钥模式
                String alipayPublicKey = this.plugin.getConfig().getString("alipay.alipay-public-key");
                // Public-key mode cannot check callback signatures without the platform public
                // key, so its absence stops construction just like a missing app id.
                if (alipayPublicKey == null || alipayPublicKey.isEmpty()) {
                    this.plugin.getLogger().severe(messages.getPlainMessage("log-alipay-missing-public-key"));
                    throw new IllegalStateException("支付宝支付配置错误：公钥模式下未设置支付宝公钥！");
                }
                config.setAlipayPublicKey(alipayPublicKey);
                this.plugin.getLogger().info(messages.getPlainMessage("log-alipay-public-key-mode-enabled"));
            }

            // 连接池配置（性能优化）
            if (this.plugin.getConfig().getBoolean("alipay.performance.enabled", true)) {
                config.setMaxIdleConnections(
                        this.plugin.getConfig().getInt("alipay.performance.max-idle-connections", 5));
                config.setConnectTimeout(
                        this.plugin.getConfig().getInt("alipay.performance.connect-timeout", 3000));
                config.setReadTimeout(
                        this.plugin.getConfig().getInt("alipay.performance.read-timeout", 15000));
                config.setKeepAliveDuration(
                        this.plugin.getConfig().getLong("alipay.performance.keep-alive-duration", 10000));
            }

            this.client = new DefaultAlipayClient(config);
            this.plugin.getLogger().info(messages.getPlainMessage("log-alipay-init-success", "mode", this.signMode));

        } catch (Exception e) {
            // Every failure here, including the configuration checks above, reaches the caller as
            // a RuntimeException that carries the original exception as its cause.
            this.plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-alipay-config-failed"), e);
            throw new RuntimeException("支付宝支付服务初始化失败", e);
        }
    }

    /**
     * 解析证书文件路径
     * 相对路径 → 相对于插件数据目录下的 certs/ 目录
     * 绝对路径 → 直接使用
     */
    final String resolveCertPath(String configKey, String defaultName) {
        // An unset or empty key uses defaultName. A relative path is placed under the data
        // folder's certs directory, which is created if absent, and returned as absolute; an
        // absolute path is returned unchanged. Certificate-mode callbacks call this again each
        // time, so the file is located afresh on every notification.
        String path = plugin.getConfig().getString(configKey);
        if (path == null || path.isEmpty()) path = defaultName;

        File file = new File(path);
        if (!file.isAbsolute()) {
            File certsDir = new File(plugin.getDataFolder(), "certs");
            if (!certsDir.exists()) certsDir.mkdirs();
            file = new File(certsDir, path);
            return file.getAbsolutePath();
        }
        return path;
    }

    /**
     * 创建支付宝支付订单（当面付：生成二维码）
     */
    @Override
    public final String createOrder(String playerName, double amount, String orderId) {
        try {
            // Replaces {player} and {amount} in the configured subject template; the amount there
            // uses the default locale, so 10 becomes "10.00".
            String subject = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                    .replace("{player}", playerName)
                    .replace("{amount}", String.format("%.2f", amount));

            // 创建交易请求（当面付：alipay.trade.precreate 返回二维码链接）
            AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
            request.setNotifyUrl(notifyUrl);
            request.setReturnUrl(returnUrl);

            AlipayTradePrecreateModel model = new AlipayTradePrecreateModel();
            // The plugin's order id becomes out_trade_no, which the callback and the status query
            // use to find this order again.
            model.setOutTradeNo(orderId);
            // Locale.ROOT keeps a dot as the decimal separator in the amount sent to the gateway,
            // whatever the server locale.
            model.setTotalAmount(String.format(Locale.ROOT, "%.2f", amount));
            model.setSubject(subject);
            // 订单超时时间：15 分钟
            model.setTimeoutExpress("15m");
            request.setBizModel(model);

            // 证书模式 vs 公钥模式
            AlipayTradePrecreateResponse response;
            // The execute call must match how the client was configured: certificate mode needs
            // certificateExecute, public-key mode uses execute.
            if ("cert".equals(signMode)) {
                response = client.certificateExecute(request);
            } else {
                response = client.execute(request);
            }

            // A success returns the QR code content for the caller to show. A failed response logs
            // code, message, sub-code, sub-message and raw body, then returns null, as any
            // exception does, so callers must treat null as a failed order.
            if (response.isSuccess()) {
                return response.getQrCode();
            } else {
                plugin.getLogger().warning(messages.getPlainMessage("log-alipay-order-failed",
                        "code", response.getCode(), "msg", response.getMsg(),
                        "subCode", response.getSubCode(), "subMsg", response.getSubMsg()));
                plugin.getLogger().warning(messages.getPlainMessage("log-alipay-order-failed-detail", "detail", response.getBody()));
                return null;
            }

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-alipay-create-order-error"), e);
            return null;
        }
    }

    // ==================== 内部类：回调处理器 ====================

    /**
     * 创建支付宝回调处理器
     * 支付宝回调是明文参数（非 JSON），需要自行解析
     */
    public final AlipayCallbackHandler createCallbackHandler() {
        return new AlipayCallbackHandler();
    }

    /**
     * 支付宝当面付回调处理器（内部类）
     * <p>
     * 支付宝回调是 form 表单形式（非 JSON），验签参数从表单字段中提取。
     * 处理 TRADE_SUCCESS / TRADE_FINISHED 两种状态。
     */
    public class AlipayCallbackHandler implements CallbackServer.CallbackHandler {

        /**
         * Instances come only from createCallbackHandler and share the enclosing service's client,
         * signMode and plugin.
         */
        AlipayCallbackHandler() {
        }

        @Override
        public CallbackServer.CallbackResult handle(CallbackServer.IncomingRequest request) {
            // 支付宝回调只允许 POST
            if (!"POST".equals(request.getMethod())) {
                // Any method other than POST is rejected with 405 before the body is read.
                return result(405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}");
            }

            // 解析支付宝回调表单参数
            Map<String, String> params = parseQueryString(request.getBody());

            // 验签
            if (!verifySignature(params)) {
                // The signature is checked before any body field is used; an invalid or
                // unverifiable signature answers 400.
                plugin.getLogger().warning(messages.getPlainMessage("log-alipay-callback-signature-invalid"));
                return result(400, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}");
            }

            // 校验 app_id
            String configAppId = plugin.getConfig().getString("alipay.app-id", "");
            String notifyAppId = params.get("app_id");
            // An empty configured app id skips this check; otherwise the notification's app_id
            // must match exactly or 400 is returned.
            if (!configAppId.isEmpty() && !configAppId.equals(notifyAppId)) {
                plugin.getLogger().warning("[YuPay] 支付宝回调 app_id 不匹配: 收到="
                        + notifyAppId + " 配置=" + configAppId);
                return result(400, "{\"code\":\"FAIL\",\"message\":\"app_id 不匹配\"}");
            }

            String tradeStatus = params.get("trade_status");
            String orderId = params.get("out_trade_no");
            String totalAmount = params.get("total_amount");

            // 只处理支付成功状态
            if (!"TRADE_SUCCESS".equals(tradeStatus) && !"TRADE_FINISHED".equals(tradeStatus)) {
                // States other than TRADE_SUCCESS and TRADE_FINISHED are logged and still
                // acknowledged with "success", so they trigger no payment processing.
                plugin.getLogger().info(messages.getPlainMessage("log-callback-state-error", "state", tradeStatus));
                return result(200, "success");
            }

            // 解析金额，异常时返回 400
            double amount;
            try {
                // A missing total_amount passes null, and Double.parseDouble then throws
                // NullPointerException, so both exception types are caught. The parsed value is
                // only logged; the order is identified by out_trade_no.
                amount = Double.parseDouble(totalAmount);
            } catch (NullPointerException | NumberFormatException e) {
                plugin.getLogger().warning("[YuPay] 支付宝回调金额解析失败: " + totalAmount);
                return result(400, "{\"code\":\"FAIL\",\"message\":\"金额格式错误\"}");
            }
            plugin.getLogger().info(messages.getPlainMessage("log-callback-success", "order", orderId, "amount", String.valueOf(amount)));

            // 二次核查：调 alipay.trade.query 确认到账；未确认时不回 success，支付宝会重发通知
            if (!verifyOrderStatus(orderId)) {
                plugin.getLogger().warning("[YuPay] 支付宝二次核查失败，订单未到账: " + orderId);
                return result(500, "{\"code\":\"FAIL\",\"message\":\"订单未到账\"}");
            }

            // 切回主线程处理业务
            // Payment handling is scheduled on the server main thread because this handler runs on
            // the callback server's thread.
            Bukkit.getScheduler().runTask(plugin, () -> processPayment(orderId));

            // Success is acknowledged as soon as the task is queued, before processPayment has
            // run.
            return result(200, "success");
        }

        /**
         * 解析 URL 中的查询参数（form 表单模式）
         * 每个参数单独 URL 解码，防止 %3D 等编码字符干扰解析
         */
        private Map<String, String> parseQueryString(String queryString) {
            Map<String, String> result = new HashMap<>();
            if (queryString == null || queryString.isEmpty()) return result;

            // Pairs without '=' or with an empty key are skipped, a repeated key keeps its last
            // value, and a pair that fails to decode is logged and dropped while the rest are
            // kept.
            String[] pairs = queryString.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf('=');
                if (idx > 0) {
                    try {
                        String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                        String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                        result.put(key, value);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[YuPay] URL 解码失败: " + e.getMessage());
                    }
                }
            }

            // sign_type 缺省时默认为 RSA2
            result.putIfAbsent("sign_type", "RSA2");
            return result;
        }

        /**
         * 验证支付宝回调签名
         */
        private boolean verifySignature(Map<String, String> params) {
            try {
                // Both the certificate path and the public key are read from config again on each
                // call. Any exception from the SDK, such as an unreadable certificate, counts as
                // an invalid signature.
                if ("cert".equals(signMode)) {
                    String alipayCertPath = resolveCertPath(
                            "alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                    return AlipaySignature.rsaCertCheckV1(params, alipayCertPath, "UTF-8", "RSA2");
                } else {
                    String alipayPublicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                    return AlipaySignature.rsaCheckV1(params, alipayPublicKey, "UTF-8", "RSA2");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[YuPay] 支付宝签名验证异常: " + e.getMessage());
                return false;
            }
        }

        /**
         * 二次核查订单状态（alipay.trade.query）
         */
        private boolean verifyOrderStatus(String orderId) {
            try {
                // Looks up the trade by out_trade_no only. The result is true only for a
                // successful response with status TRADE_SUCCESS or TRADE_FINISHED; errors and
                // other statuses give false, which the handler answers with 500.
                AlipayTradeQueryRequest queryRequest = new AlipayTradeQueryRequest();
                AlipayTradeQueryModel model = new AlipayTradeQueryModel();
                model.setOutTradeNo(orderId);
                queryRequest.setBizModel(model);

                AlipayTradeQueryResponse queryResponse;
                if ("cert".equals(signMode)) {
                    queryResponse = client.certificateExecute(queryRequest);
                } else {
                    queryResponse = client.execute(queryRequest);
                }

                if (queryResponse.isSuccess()) {
                    String status = queryResponse.getTradeStatus();
                    return "TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status);
                }
                return false;

            } catch (Exception e) {
                plugin.getLogger().warning("[YuPay] 支付宝订单状态二次核查失败: " + e.getMessage());
                return false;
            }
        }

        /**
         * Pairs an HTTP status with a body: JSON for errors and plain "success" for
         * acknowledgements.
         */
        private CallbackServer.CallbackResult result(int statusCode, String body) {
            return new CallbackServer.CallbackResult(statusCode, body);
        }
    }

}
