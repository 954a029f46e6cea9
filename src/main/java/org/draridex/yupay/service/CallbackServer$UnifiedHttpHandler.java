package org.draridex.yupay.service;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * 统一 HTTP 处理器：合并 health + callback 为单一路由，封装 IP 校验 / 体限制 / 耗时打点。
 *
 * <p>路由规则（所有方法之前先校验 IP）：
 * <ul>
 *   <li>GET  /* → 200 健康ok</li>
 *   <li>POST /* → 路由到已注册的 CallbackHandler</li>
 *   <li>其他方法 → 405</li>
 * </ul>
 *
 * <p>thread-safe：无可变状态，只读 server 引用和配置常量。
 */
class CallbackServer$UnifiedHttpHandler implements HttpHandler {

    final CallbackServer server;

    CallbackServer$UnifiedHttpHandler(CallbackServer server) {
        this.server = server;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        // 记录请求开始时间
        long startTime = System.nanoTime();
        // The path is taken without the query string, so "?a=1" does not change which handler is
        // chosen.
        String requestPath = exchange.getRequestPath();
        String remoteAddr = extractRemoteAddr(exchange);
        String method = exchange.getRequestMethod().toString();

        // ── IP 白名单校验（在所有方法之前） ──
        if (!server.allowedIps.isEmpty() && !server.allowedIps.contains(remoteAddr)) {
            server.plugin.getLogger().warning(
                server.messageManager.getPlainMessage("log-callback-ip-forbidden",
                    "ip", remoteAddr, "path", requestPath));
            sendResponse(exchange, 403, "{\"code\":\"FAIL\",\"message\":\"Forbidden\"}");
            return;
        }

        // ── GET → 健康检查 ──
        if (Methods.GET.equals(exchange.getRequestMethod())) {
            sendResponse(exchange, 200, "{\"status\":\"ok\"}");
            return;
        }

        // ── 非 POST → 405 ──
        if (!Methods.POST.equals(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}");
            return;
        }

        // ── POST → 查找已注册的回调处理器 ──
        CallbackServer$CallbackHandler cbHandler = server.callbackHandlers.get(requestPath);
        // The handler is looked up before the body is read, so requests to unknown paths never
        // have their body consumed.
        if (cbHandler == null) {
            server.plugin.getLogger().warning(
                server.messageManager.getPlainMessage("log-callback-not-found",
                    "path", requestPath));
            sendResponse(exchange, 404, "{\"code\":\"FAIL\",\"message\":\"Not Found\"}");
            return;
        }

        // ── 读取请求体（带大小限制） ──
        String body = readBodySafely(exchange);
        // A null body means the limit was exceeded; a failed read instead yields "" and still
        // reaches the handler.
        if (body == null) {
            server.plugin.getLogger().warning(
                server.messageManager.getPlainMessage("log-callback-body-too-large",
                    "max", String.valueOf(server.maxBodyBytes), "ip", remoteAddr));
            sendResponse(exchange, 413, "{\"code\":\"FAIL\",\"message\":\"Request Entity Too Large\"}");
            return;
        }

        // ── 构造 IncomingRequest → 分派给当前支付渠道 ──
        Map<String, String> headers = new HashMap<>();
        // Header names are lower-cased and only the first value of each is kept, so handler
        // lookups must use names case-insensitively and repeated headers lose their later values.
        exchange.getRequestHeaders().forEach(headerValues -> {
            String name = headerValues.getHeaderName().toString().toLowerCase(Locale.ROOT);
            String value = headerValues.getFirst();
            if (value != null) headers.put(name, value);
        });

        CallbackServer$IncomingRequest req = new CallbackServer$IncomingRequest(
            method, requestPath, body, headers, remoteAddr);

        // Only exceptions become 500; a null result from the handler would throw at getStatusCode
        // below.
        CallbackServer$CallbackResult result;
        try {
            result = cbHandler.handle(req);
        } catch (Exception e) {
            server.plugin.getLogger().log(Level.SEVERE,
                server.messageManager.getPlainMessage("log-callback-handler-exception",
                    "path", requestPath), e);
            sendResponse(exchange, 500, "{\"code\":\"FAIL\",\"message\":\"Internal Server Error\"}");
            return;
        }

        // ── 发送响应 ──
        sendResponse(exchange, result.getStatusCode(), result.getResponseBody());

        // ── 耗时打点（业务路由才打，健康检查不记） ──
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
        if (server.plugin.getConfig().getBoolean("callback.access-log", false)) {
            server.plugin.getLogger().info(
                String.format("[YuPay] %s %s %d — %dms (from %s)",
                    method, requestPath, result.getStatusCode(), elapsedMs, remoteAddr));
        }
    }

    /**
     * 安全读取请求体，带大小限制。
     *
     * @return body 字符串，超限则返回 null，读取失败返回空串
     */
    private String readBodySafely(HttpServerExchange exchange) {
        // Content-Length is -1 when unknown, for example with chunked encoding, so the loop below
        // still enforces the limit while reading.
        long contentLength = exchange.getRequestContentLength();
        if (contentLength > server.maxBodyBytes) {
            return null;
        }

        // Undertow 阻塞 IO：在 WorkerThread 中读取，不会阻塞 IO 线程
        try (InputStream input = exchange.getInputStream()) {
            // The declared length is used as the initial capacity; it is already no more than
            // maxBodyBytes, so the int cast cannot overflow.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                contentLength > 0 ? (int) contentLength : 4096);
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The check runs before each write, so the buffer never holds more than
                // maxBodyBytes; with a limit of 65536, a 4096-byte chunk arriving at size 63000
                // returns null.
                if (buffer.size() + read > server.maxBodyBytes) {
                    return null;
                }
                buffer.write(chunk, 0, read);
            }
            // Bytes are decoded as UTF-8 no matter what charset the request declares.
            return buffer.toString("UTF-8");
        } catch (IOException e) {
            server.plugin.getLogger().warning(
                server.messageManager.getPlainMessage("log-callback-read-body-failed",
                    "error", e.getMessage()));
            return "";
        }
    }

    private void sendResponse(HttpServerExchange exchange, int statusCode, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.setStatusCode(statusCode);
            // Every reply, including errors, is sent as JSON with an explicit length computed from
            // the UTF-8 bytes rather than the character count.
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=UTF-8");
            exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, String.valueOf(bytes.length));

            // 异步写响应，不阻塞 Worker 线程
            exchange.getResponseSender().send(ByteBuffer.wrap(bytes));
        } catch (Exception e) {
            server.plugin.getLogger().warning(
                server.messageManager.getPlainMessage("log-callback-write-response-failed",
                    "error", e.getMessage()));
        }
    }

    private String extractRemoteAddr(HttpServerExchange exchange) {
        InetSocketAddress source = exchange.getSourceAddress();
        // Returns "unknown" when there is no resolved source address; that string matches a
        // whitelist only if listed literally.
        return source != null && source.getAddress() != null
            ? source.getAddress().getHostAddress() : "unknown";
    }

}
