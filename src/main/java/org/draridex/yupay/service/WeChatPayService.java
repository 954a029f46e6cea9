/*
 * Creates WeChat Pay Native orders and checks their payment notifications. The constructor reads
 * merchant settings and key file names from the config and resolves the keys under the data
 * folder's pems directory. It then builds one RSAPublicKeyConfig that serves both the
 * NativePayService for orders and the NotificationParser for callbacks; a missing appid or key
 * file throws, so no half-built instance is returned. createOrder sends a prepay request and
 * returns its code URL, or null after logging. getCallbackHandler supplies the handler to register
 * with CallbackServer. That handler checks headers and timestamp, parses the transaction and
 * queues processPayment on the main thread for successful trades.
 */
package org.draridex.yupay.service;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.exception.HttpException;
import com.wechat.pay.java.core.exception.MalformedMessageException;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.model.Transaction.TradeStateEnum;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

import mapkit.PaymentHandler;

/**
 * 微信支付 Native 服务。
 *
 * <p>继承 {@link PaymentHandler}，
 * 并通过 {@link #getCallbackHandler()} 返回本渠道的回调处理器。
 */
public class WeChatPayService extends PaymentHandler {

    private NativePayService nativePay;
    /**
     * Package-visible because WeChatCallbackHandler builds its NotificationParser from this same
     * config.
     */
    Config wechatConfig;
    /**
     * Sent with every prepay request as the address where payment notifications are delivered.
     */
    private final String notifyUrl;

    public WeChatPayService(Yupay plugin) {
        super(plugin, "微信支付");

        this.notifyUrl = plugin.getConfig().getString("wechat.notify-url",
                "http://your-server.com:8080/pay/wechat/notify");

        String mchid = plugin.getConfig().getString("wechat.mchid");
        String serialNo = plugin.getConfig().getString("wechat.serial-no");
        String privateKeyFilename = plugin.getConfig().getString("wechat.private-key-path");
        // Key names are relative to pems inside the data folder, e.g. "apiclient_key.pem" becomes
        // <dataFolder>/pems/apiclient_key.pem.
        String privateKeyPath = new File(plugin.getDataFolder(), "pems/" + privateKeyFilename).getAbsolutePath();
        String apiV3Key = plugin.getConfig().getString("wechat.api-v3-key");
        String appid = plugin.getConfig().getString("wechat.appid");

        // This check sits outside the try, so a missing appid surfaces as IllegalStateException
        // rather than the wrapped RuntimeException.
        if (appid == null || appid.isEmpty()) {
            plugin.getLogger().severe(messages.getPlainMessage("log-wechat-missing-appid"));
            throw new IllegalStateException("微信支付配置错误：未设置 appid！");
        }

        String publicKeyFilename = plugin.getConfig().getString("wechat.public-key-path");
        String publicKeyId = plugin.getConfig().getString("wechat.public-key-id");
        // Without a configured name the public key defaults to pems/pub_key.pem.
        String wechatPayPublicKeyPath = publicKeyFilename != null
                ? new File(plugin.getDataFolder(), "pems/" + publicKeyFilename).getAbsolutePath()
                : new File(plugin.getDataFolder(), "pems/pub_key.pem").getAbsolutePath();

        // With no public key id configured, the merchant serial number is used in its place.
        if (publicKeyId == null || publicKeyId.isEmpty()) {
            publicKeyId = serialNo;
        }

        try {
            File privateKeyFile = new File(privateKeyPath);
            File publicKeyFile = new File(wechatPayPublicKeyPath);
            // Existence is checked first so the log names the exact path that is missing before
            // the builder runs.
            if (!privateKeyFile.exists()) {
                plugin.getLogger().severe(messages.getPlainMessage("log-wechat-private-key-not-found", "path", privateKeyPath));
                throw new FileNotFoundException("私钥文件不存在: " + privateKeyPath);
            }
            if (!publicKeyFile.exists()) {
                plugin.getLogger().severe(messages.getPlainMessage("log-wechat-public-key-not-found", "path", wechatPayPublicKeyPath));
                throw new FileNotFoundException("公钥文件不存在: " + wechatPayPublicKeyPath);
            }

            this.wechatConfig = new RSAPublicKeyConfig.Builder()
                    .merchantId(mchid)
                    .privateKeyFromPath(privateKeyPath)
                    .publicKeyFromPath(wechatPayPublicKeyPath)
                    .publicKeyId(publicKeyId)
                    .merchantSerialNumber(serialNo)
                    .apiV3Key(apiV3Key)
                    .build();

            this.nativePay = new NativePayService.Builder().config(wechatConfig).build();
            plugin.getLogger().info(messages.getPlainMessage("log-wechat-init-success"));

        } catch (Exception e) {
            // Every failure inside the try, including the FileNotFoundException above, is logged
            // and rethrown wrapped, so construction aborts.
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-wechat-config-failed"), e);
            throw new RuntimeException("微信支付服务初始化失败", e);
        }
    }

    @Override
    public final String createOrder(String username, double amount, String orderNo) {
        // Fills the template, e.g. player "Steve" and 10 give "赞助-Steve-10.00元".
        String subject = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                .replace("{player}", username)
                .replace("{amount}", String.format("%.2f", amount));

        // appid and mchid are read from the config again on each order, not taken from the
        // constructor.
        String appid = plugin.getConfig().getString("wechat.appid");
        if (appid == null || appid.isEmpty()) {
            plugin.getLogger().severe(messages.getPlainMessage("log-wechat-missing-appid"));
            return null;
        }

        PrepayRequest req = new PrepayRequest();
        req.setOutTradeNo(orderNo);
        req.setMchid(plugin.getConfig().getString("wechat.mchid"));
        req.setDescription(subject);
        req.setNotifyUrl(this.notifyUrl);
        req.setAppid(appid);

        Amount amt = new Amount();
        // Converts yuan to cents with rounding: 9.99 * 100 evaluates to about 998.9999, which
        // rounds to 999, while a plain cast would give 998.
        amt.setTotal((int) Math.round(amount * 100));
        req.setAmount(amt);

        try {
            PrepayResponse response = nativePay.prepay(req);
            // The code URL is what the payer scans; any exception below is logged by type and the
            // method falls through to null.
            return response.getCodeUrl();
        } catch (HttpException e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-wechat-http-failed", "error", e.getMessage()), e);
        } catch (ServiceException e) {
            plugin.getLogger().log(Level.SEVERE,
                    messages.getPlainMessage("log-wechat-service-exception",
                            "code", e.getErrorCode(), "message", e.getErrorMessage()), e);
        } catch (MalformedMessageException e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-wechat-malformed-message", "error", e.getMessage()), e);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.getPlainMessage("log-wechat-create-order-error"), e);
        }
        // null signals to the caller that no order was created.
        return null;
    }

    /**
     * 返回本渠道的回调处理器。
     */
    public final WeChatCallbackHandler getCallbackHandler() {
        // Each call builds a new handler, and all of them share this service and its config.
        return new WeChatCallbackHandler(this);
    }

    /**
     * 微信支付回调处理器：实现 {@link CallbackServer.CallbackHandler} 接口。
     *
     * <p>负责验签 / 解析交易，成功的交易交由主线程的 processPayment 处理。
     */
    public static class WeChatCallbackHandler implements CallbackServer.CallbackHandler {

        /**
         * Also sent for non-success trade states, so those notifications are acknowledged without
         * being processed.
         */
        private static final String RESP_OK = "{\"code\":\"SUCCESS\",\"message\":\"OK\"}";
        private static final String RESP_FAIL = "{\"code\":\"FAIL\",\"message\":\"处理失败\"}";

        final WeChatPayService service;

        WeChatCallbackHandler(WeChatPayService service) {
            this.service = service;
        }

        @Override
        public CallbackServer.CallbackResult handle(CallbackServer.IncomingRequest request) {
            if (!"POST".equals(request.getMethod())) {
                return result(405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}");
            }

            String signature = request.getHeader("Wechatpay-Signature");
            String timestamp = request.getHeader("Wechatpay-Timestamp");
            String nonce = request.getHeader("Wechatpay-Nonce");
            String serialNo = request.getHeader("Wechatpay-Serial");

            // All four signature headers are required; missing any one gives 400 before parsing.
            if (signature == null || timestamp == null || nonce == null || serialNo == null) {
                service.plugin.getLogger().warning(service.messages.getPlainMessage("log-callback-signature-missing"));
                return result(400, "{\"code\":\"FAIL\",\"message\":\"签名头缺失\"}");
            }

            // ── 防重放校验 ──
            try {
                long timestampSec = Long.parseLong(timestamp);
                long currentSec = System.currentTimeMillis() / 1000;
                long drift = Math.abs(currentSec - timestampSec);
                // The window is 300 seconds in both directions because of abs: a timestamp of 1000
                // is accepted at 1300 and rejected at 1301, and a timestamp ahead of the clock is
                // rejected the same way.
                if (drift > 300) {
                    service.plugin.getLogger().warning(
                        "[YuPay] 微信回调时间戳过期，偏差 " + drift + " 秒，可能是重放攻击");
                    return result(400, "{\"code\":\"FAIL\",\"message\":\"时间戳过期\"}");
                }
            } catch (NumberFormatException e) {
                return result(400, "{\"code\":\"FAIL\",\"message\":\"时间戳格式错误\"}");
            }

            Transaction transaction;
            try {
                RequestParam param = new RequestParam.Builder()
                        .serialNumber(serialNo)
                        .signature(signature)
                        .timestamp(timestamp)
                        .nonce(nonce)
                        .body(request.getBody())
                        .build();
                // The cast holds because the constructor built an RSAPublicKeyConfig, which the
                // SDK also implements as NotificationConfig.
                NotificationParser parser = new NotificationParser((NotificationConfig) service.wechatConfig);
                // Parsing verifies the signature with the configured public key and decrypts the
                // payload with the API v3 key; any failure is answered with 400.
                transaction = parser.parse(param, Transaction.class);
            } catch (Exception e) {
                service.plugin.getLogger().log(Level.WARNING,
                        "[YuPay] 微信回调签名验证失败: " + e.getMessage(), e);
                return result(400, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}");
            }

            // Trades that did not succeed are logged and acknowledged with 200, and no payment is
            // processed.
            if (!TradeStateEnum.SUCCESS.equals(transaction.getTradeState())) {
                service.plugin.getLogger().info(
                        service.messages.getPlainMessage("log-callback-state-error",
                                "state", transaction.getTradeState().name()));
                return result(200, RESP_OK);
            }

            final String orderNo = transaction.getOutTradeNo();
            // Converts cents back to yuan, e.g. 999 becomes 9.99; the value is only used in the
            // log line.
            final double amount = transaction.getAmount().getTotal() / 100.0;

            service.plugin.getLogger().info(
                    service.messages.getPlainMessage("log-callback-success",
                            "order", orderNo, "amount", String.valueOf(amount)));

            // Runs processPayment on the server main thread on a later tick; the 200 below is
            // returned without waiting, so its outcome does not change the reply.
            Bukkit.getScheduler().runTask(service.plugin, () ->
                    service.processPayment(orderNo));

            return result(200, RESP_OK);
        }

        private CallbackServer.CallbackResult result(int status, String body) {
            return new CallbackServer.CallbackResult(status, body);
        }
    }
}
