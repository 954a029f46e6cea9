package org.draridex.yupay.service;

import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.model.Transaction.TradeStateEnum;

import java.util.logging.Level;

import org.bukkit.Bukkit;

/**
 * 微信支付回调处理器：实现 {@link CallbackServer$CallbackHandler} 接口。
 *
 * <p>负责验签 / 解析交易，成功的交易交由主线程的 processPayment 处理。
 */
public class WeChatPayService$WeChatCallbackHandler implements CallbackServer$CallbackHandler {

    private static final String RESP_OK = "{\"code\":\"SUCCESS\",\"message\":\"OK\"}";
    private static final String RESP_FAIL = "{\"code\":\"FAIL\",\"message\":\"处理失败\"}";

    final WeChatPayService service;

    WeChatPayService$WeChatCallbackHandler(WeChatPayService service) {
        this.service = service;
    }

    @Override
    public CallbackServer$CallbackResult handle(CallbackServer$IncomingRequest request) {
        // The server already routes only POST requests here; this check keeps the handler correct
        // if it is called some other way.
        if (!"POST".equals(request.getMethod())) {
            return result(405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}");
        }

        String signature = request.getHeader("Wechatpay-Signature");
        String timestamp = request.getHeader("Wechatpay-Timestamp");
        String nonce = request.getHeader("Wechatpay-Nonce");
        String serialNo = request.getHeader("Wechatpay-Serial");

        // All four Wechatpay-* headers are required; the lookup depends on the request's header
        // handling, and the server stores names in lower case.
        if (signature == null || timestamp == null || nonce == null || serialNo == null) {
            service.plugin.getLogger().warning(service.messages.getPlainMessage("log-callback-signature-missing"));
            return result(400, "{\"code\":\"FAIL\",\"message\":\"签名头缺失\"}");
        }

        // ── 防重放校验 ──
        try {
            // The timestamp is in Unix seconds; a skew above 300 seconds, either past or future,
            // is rejected before any signature work is done.
            long timestampSec = Long.parseLong(timestamp);
            long currentSec = System.currentTimeMillis() / 1000;
            long drift = Math.abs(currentSec - timestampSec);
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
            // A parser is built for each request using the shared config; signature or decryption
            // failures all map to 400.
            NotificationParser parser = new NotificationParser((NotificationConfig) service.wechatConfig);
            transaction = parser.parse(param, Transaction.class);
        } catch (Exception e) {
            service.plugin.getLogger().log(Level.WARNING,
                    "[YuPay] 微信回调签名验证失败: " + e.getMessage(), e);
            return result(400, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}");
        }

        // Non-SUCCESS states are still acknowledged with 200 so the platform does not resend them.
        if (!TradeStateEnum.SUCCESS.equals(transaction.getTradeState())) {
            service.plugin.getLogger().info(
                    service.messages.getPlainMessage("log-callback-state-error",
                            "state", transaction.getTradeState().name()));
            return result(200, RESP_OK);
        }

        final String orderNo = transaction.getOutTradeNo();
        // The total is in fen; for example, 1250 becomes 12.5, which is used only for logging.
        final double amount = transaction.getAmount().getTotal() / 100.0;

        service.plugin.getLogger().info(
                service.messages.getPlainMessage("log-callback-success",
                        "order", orderNo, "amount", String.valueOf(amount)));

        // processPayment runs on the server main thread, after the 200 has already been returned;
        // duplicate notifications for one order each schedule a call, so processPayment has to
        // tolerate repeats.
        Bukkit.getScheduler().runTask(service.plugin, () ->
                service.processPayment(orderNo));

        return result(200, RESP_OK);
    }

    private CallbackServer$CallbackResult result(int status, String body) {
        return new CallbackServer$CallbackResult(status, body);
    }
}
