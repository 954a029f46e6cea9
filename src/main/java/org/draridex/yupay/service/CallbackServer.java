/*
 * Runs an embedded Undertow HTTP server that receives payment-channel callbacks and hands each
 * POST to a handler picked by exact request path. start() reads the port, host, thread counts and
 * timeouts from the plugin config and wraps UnifiedHttpHandler in a BlockingHandler, so request
 * work runs on worker threads. stop() shuts the server down. Channels add handlers through
 * registerHandler into a concurrent map that requests read without locking. Each request is first
 * checked against an optional IP whitelist. After that, GET gets a health reply, POST passes body
 * limits and header collection before reaching its handler, and any other method gets 405.
 */
package org.draridex.yupay.service;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;
import org.xnio.Options;

import mapkit.MessageManager;

/**
 * 内置高并发回调 HTTP 服务，基于 Undertow（基于 NIO，无阻塞网络 IO）。
 *
 * <p>高并发要点：
 * <ul>
 *   <li>Undertow 基于 NIO，一个读线程即可处理大量 HTTP 连接</li>
 *   <li>通过 setIoThreads() 调整 IO 读线程数（默认2个）</li>
 *   <li>BlockingHandler 在独立的 WorkerThreadPool 中执行业务回调，不阻塞 IO 线程</li>
 *   <li>ConcurrentHashMap 存储回调处理器，无锁读</li>
 * </ul>
 *
 * <p>统一路由（单 Handler），所有请求先校验 IP 白名单：
 * <ul>
 *   <li>GET  /* → 200 健康ok</li>
 *   <li>POST /* → 按路径查找注册的 CallbackHandler</li>
 *   <li>其他方法 → 405</li>
 * </ul>
 */
public class CallbackServer {

    final Yupay plugin;
    final MessageManager messageManager;
    private Undertow undertow;
    /**
     * Keys are exact request paths, so "/pay/wechat/notify" matches only that string, not a
     * trailing-slash form or a prefix; registering the same path again replaces the earlier
     * handler.
     */
    final Map<String, CallbackHandler> callbackHandlers = new ConcurrentHashMap<>();
    /**
     * Byte limit for a callback body, enforced against the declared Content-Length and again while
     * streaming; the default 65536 shows up as 64 in the startup log through integer division by
     * 1024.
     */
    final int maxBodyBytes;
    /**
     * Empty means the whitelist is off and every address passes; otherwise the peer's textual
     * address must equal an entry exactly.
     */
    final Set<String> allowedIps;

    public CallbackServer(Yupay plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.messages;
        this.maxBodyBytes = plugin.getConfig().getInt("callback.max-body-size", 65536);
        // Must come after plugin is assigned, because loadAllowedIps reads the config through it.
        this.allowedIps = loadAllowedIps();
    }

    /**
     * 启动 Undertow HTTP 服务，监听回调请求
     */
    public void start() {
        // 将线程上下文 ClassLoader 设为插件的 ClassLoader
        ClassLoader pluginClassLoader = this.getClass().getClassLoader();
        // Undertow and XNIO look up service providers through the context class loader, so it is
        // set before the builder runs; the calling thread gets its own loader back once started.
        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pluginClassLoader);

        try {
            int port = plugin.getConfig().getInt("callback.port", 8080);
            String host = plugin.getConfig().getString("callback.host", "0.0.0.0");

            // 高并发回调配置参数
            int ioThreads = plugin.getConfig().getInt("callback.io-threads", 2);
            // Sizes the worker pool that BlockingHandler dispatches to, which limits how many
            // callbacks can run their handler code at the same time.
            int workerThreads = plugin.getConfig().getInt("callback.worker-threads", 8);

            // 单一路由 Handler：统一处理所有请求（GET 健康 / POST 回调 / IP 校验 / 体校验）
            HttpHandler baseHandler = new UnifiedHttpHandler(this);

            // BlockingHandler 将业务回调分发到独立的 WorkerThreadPool，不阻塞 IO 读线程
            BlockingHandler blocking = new BlockingHandler(baseHandler);

            this.undertow = Undertow.builder()
                .addHttpListener(port, host)
                .setIoThreads(ioThreads)
                .setWorkerThreads(workerThreads)
                .setSocketOption(Options.READ_TIMEOUT, plugin.getConfig().getInt("callback.read-timeout-ms", 10000))
                .setSocketOption(Options.WRITE_TIMEOUT, plugin.getConfig().getInt("callback.write-timeout-ms", 10000))
                .setBufferSize(1024 * 16)       // 16KB 缓冲区
                .setDirectBuffers(true)        // 使用堆外内存
                .setHandler(blocking)
                .build();

            this.undertow.start();

            plugin.getLogger().info(
                messageManager.getPlainMessage("log-callback-server-started", "host", host,
                    "port", String.valueOf(port), "io", String.valueOf(ioThreads),
                    "worker", String.valueOf(workerThreads),
                    "maxBody", String.valueOf(maxBodyBytes / 1024)));

            // The whitelist count is logged only when filtering is actually active.
            if (!allowedIps.isEmpty()) {
                plugin.getLogger().info(
                    messageManager.getPlainMessage("log-callback-ip-whitelist",
                        "count", String.valueOf(allowedIps.size())));
            }
        } catch (Exception e) {
            // Startup failures are only logged, so the plugin keeps running without a callback
            // listener instead of failing to enable.
            plugin.getLogger().log(Level.SEVERE,
                messageManager.getPlainMessage("log-callback-start-failed",
                    "error", e.getMessage()), e);
        } finally {
            // Restores the caller's loader on both the success and the failure path.
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * 停止 Undertow 服务
     */
    public void stop() {
        // Calling stop before start, or after the builder threw, does nothing because undertow was
        // never assigned.
        if (undertow == null) return;
        try {
            this.undertow.stop();
            plugin.getLogger().info(messageManager.getPlainMessage("log-callback-server-stopped"));
        } catch (Exception e) {
            // A failed shutdown is logged as a warning with the error appended, and the exception
            // is not rethrown.
            plugin.getLogger().log(Level.WARNING,
                messageManager.getPlainMessage("log-callback-server-stopped") + " - " + e.getMessage(), e);
        }
    }

    /**
     * 注册回调处理器到指定路径
     */
    public void registerHandler(String path, CallbackHandler handler) {
        // Safe to call before or after start: handleRequest reads the same concurrent map, so a
        // handler added later is found by the next POST to its path.
        callbackHandlers.put(path, handler);
        plugin.getLogger().info(
            messageManager.getPlainMessage("log-callback-register-handler", "path", path));
    }

    private Set<String> loadAllowedIps() {
        List<String> ipList = plugin.getConfig().getStringList("callback.allowed-ips");
        // A missing or empty list returns the empty set, which turns the whitelist off.
        if (ipList == null || ipList.isEmpty()) return Collections.emptySet();
        // Doubling the capacity keeps the set under the default 0.75 load factor, so filling it
        // never triggers a rehash.
        Set<String> set = new HashSet<>(ipList.size() * 2);
        for (String ip : ipList) {
            String trimmed = ip.trim();
            if (!trimmed.isEmpty()) set.add(trimmed);
        }
        // Wrapped read-only because worker threads read it concurrently with no locking.
        return Collections.unmodifiableSet(set);
    }

    /**
     * 支付渠道回调处理器：{@link CallbackServer} 按路径把 POST 请求交给它。
     */
    public interface CallbackHandler {

        /**
         * Runs on a worker thread; any exception it throws is turned into a 500 reply by
         * UnifiedHttpHandler.
         */
        CallbackResult handle(IncomingRequest request);
    }

    /**
     * 回调处理结果：HTTP 状态码与响应体。
     */
    public static class CallbackResult {

        /**
         * Used unchanged as the HTTP status, and responseBody is sent as the JSON body.
         */
        final int statusCode;
        final String responseBody;

        public CallbackResult(int statusCode, String responseBody) {
            this.statusCode = statusCode;
            this.responseBody = responseBody;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getResponseBody() {
            return responseBody;
        }
    }

    /**
     * 回调请求快照：由 {@link UnifiedHttpHandler} 构造，头名已转为小写。
     */
    public static class IncomingRequest {

        final String method;
        final String path;
        final String body;
        final Map<String, String> headers;
        final String remoteAddr;

        /**
         * Package-private, so instances come only from UnifiedHttpHandler with the header map it
         * built for that request.
         */
        IncomingRequest(String method, String path, String body,
                        Map<String, String> headers, String remoteAddr) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
            this.remoteAddr = remoteAddr;
        }

        public String getMethod() {
            return method;
        }

        public String getBody() {
            return body;
        }

        /**
         * Header names are stored lower-cased, so "Wechatpay-Signature" finds "wechatpay-signature".
         */
        public String getHeader(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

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
    static class UnifiedHttpHandler implements HttpHandler {

        final CallbackServer server;

        UnifiedHttpHandler(CallbackServer server) {
            this.server = server;
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) throws Exception {
            // 记录请求开始时间
            long startTime = System.nanoTime();
            String requestPath = exchange.getRequestPath();
            String remoteAddr = extractRemoteAddr(exchange);
            // Kept as a string both for IncomingRequest and for the access-log line.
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
            CallbackHandler cbHandler = server.callbackHandlers.get(requestPath);
            if (cbHandler == null) {
                server.plugin.getLogger().warning(
                    server.messageManager.getPlainMessage("log-callback-not-found",
                        "path", requestPath));
                sendResponse(exchange, 404, "{\"code\":\"FAIL\",\"message\":\"Not Found\"}");
                return;
            }

            // ── 读取请求体（带大小限制） ──
            String body = readBodySafely(exchange);
            // null from readBodySafely means the size limit was exceeded, which is answered with
            // 413.
            if (body == null) {
                server.plugin.getLogger().warning(
                    server.messageManager.getPlainMessage("log-callback-body-too-large",
                        "max", String.valueOf(server.maxBodyBytes), "ip", remoteAddr));
                sendResponse(exchange, 413, "{\"code\":\"FAIL\",\"message\":\"Request Entity Too Large\"}");
                return;
            }

            // ── 构造 IncomingRequest → 分派给当前支付渠道 ──
            Map<String, String> headers = new HashMap<>();
            // Only the first value of each header is kept, under its lower-cased name, which is
            // what getHeader relies on.
            exchange.getRequestHeaders().forEach(headerValues -> {
                String name = headerValues.getHeaderName().toString().toLowerCase(Locale.ROOT);
                String value = headerValues.getFirst();
                if (value != null) headers.put(name, value);
            });

            IncomingRequest req = new IncomingRequest(
                method, requestPath, body, headers, remoteAddr);

            CallbackResult result;
            // A throwing handler ends the request with 500 and skips the access log.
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
            // The flag is read from the config on every request rather than cached at startup.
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
            // Undertow reports -1 when no Content-Length is sent, such as for chunked bodies, so
            // that case always falls through to the streaming check.
            long contentLength = exchange.getRequestContentLength();
            // A declared length over the limit is rejected before any byte is read.
            if (contentLength > server.maxBodyBytes) {
                return null;
            }

            // Undertow 阻塞 IO：在 WorkerThread 中读取，不会阻塞 IO 线程
            try (InputStream input = exchange.getInputStream()) {
                // The cast cannot overflow because contentLength is at most maxBodyBytes, an int;
                // an unknown length starts with a 4096-byte buffer.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                    contentLength > 0 ? (int) contentLength : 4096);
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Catches bodies that have no Content-Length or understate it, e.g. with a
                    // limit of 65536, 63488 bytes buffered plus a 4096-byte read gives 67584 and
                    // returns null.
                    if (buffer.size() + read > server.maxBodyBytes) {
                        return null;
                    }
                    buffer.write(chunk, 0, read);
                }
                // The bytes are always decoded as UTF-8, whatever charset the request declares.
                return buffer.toString("UTF-8");
            } catch (IOException e) {
                server.plugin.getLogger().warning(
                    server.messageManager.getPlainMessage("log-callback-read-body-failed",
                        "error", e.getMessage()));
                return "";
            }
        }

        /**
         * Sets the status, JSON content type and length, then starts the write; the whole reply is
         * sent in one call.
         */
        private void sendResponse(HttpServerExchange exchange, int statusCode, String body) {
            try {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.setStatusCode(statusCode);
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=UTF-8");
                // The length counts encoded bytes, not characters, e.g. "处理失败" is 4 characters but
                // 12 UTF-8 bytes.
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
            return source != null && source.getAddress() != null
                ? source.getAddress().getHostAddress() : "unknown";
        }

    }
}
