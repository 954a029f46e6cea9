package org.draridex.yupay.service;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.BlockingHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.xnio.Options;
import org.draridex.yupay.Yupay;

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
     * Paths map to handlers by exact string match on the request path, so "/pay/wechat/notify/"
     * and "/pay/wechat/notify" are different keys.
     */
    final Map<String, CallbackServer$CallbackHandler> callbackHandlers = new ConcurrentHashMap<>();
    /**
     * Upper bound on the request body in bytes; the default of 65536 is 64 KB, and it is logged as
     * maxBodyBytes / 1024.
     */
    final int maxBodyBytes;
    /**
     * An empty set means no IP filtering at all; any non-empty set rejects every address not
     * listed exactly.
     */
    final Set<String> allowedIps;

    public CallbackServer(Yupay plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.messages;
        this.maxBodyBytes = plugin.getConfig().getInt("callback.max-body-size", 65536);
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
            int workerThreads = plugin.getConfig().getInt("callback.worker-threads", 8);

            // 单一路由 Handler：统一处理所有请求（GET 健康 / POST 回调 / IP 校验 / 体校验）
            HttpHandler baseHandler = new CallbackServer$UnifiedHttpHandler(this);

            // BlockingHandler 将业务回调分发到独立的 WorkerThreadPool，不阻塞 IO 读线程
            BlockingHandler blocking = new BlockingHandler(baseHandler);

            // Timeouts are in milliseconds, with 10000 meaning 10 seconds, and apply per socket
            // read or write rather than per whole request.
            this.undertow = Undertow.builder()
                .addHttpListener(port, host)
                .setIoThreads(ioThreads)
                .setWorkerThreads(workerThreads)
                .setSocketOption(org.xnio.Options.READ_TIMEOUT, plugin.getConfig().getInt("callback.read-timeout-ms", 10000))
                .setSocketOption(org.xnio.Options.WRITE_TIMEOUT, plugin.getConfig().getInt("callback.write-timeout-ms", 10000))
                .setBufferSize(1024 * 16)       // 16KB 缓冲区
                .setDirectBuffers(true)        // 使用堆外内存
                .setHandler(blocking)
                .build();

            // Start failures such as a port already in use are caught below and only logged, so
            // undertow may stay set while no listener runs.
            this.undertow.start();

            plugin.getLogger().info(
                messageManager.getPlainMessage("log-callback-server-started", "host", host,
                    "port", String.valueOf(port), "io", String.valueOf(ioThreads),
                    "worker", String.valueOf(workerThreads),
                    "maxBody", String.valueOf(maxBodyBytes / 1024)));

            // The whitelist is logged only when it is non-empty; no log line says that all sources
            // are open.
            if (!allowedIps.isEmpty()) {
                plugin.getLogger().info(
                    messageManager.getPlainMessage("log-callback-ip-whitelist",
                        "count", String.valueOf(allowedIps.size())));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                messageManager.getPlainMessage("log-callback-start-failed",
                    "error", e.getMessage()), e);
        } finally {
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * 停止 Undertow 服务
     */
    public void stop() {
        // stop() is a no-op when start() was never called.
        if (undertow == null) return;
        try {
            // graceMs is read but not passed to stop().
            int graceMs = plugin.getConfig().getInt("callback.shutdown-grace-ms", 3000);
            this.undertow.stop();
            plugin.getLogger().info(messageManager.getPlainMessage("log-callback-server-stopped"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                messageManager.getPlainMessage("log-callback-server-stopped") + " - " + e.getMessage(), e);
        }
    }

    /**
     * 注册回调处理器到指定路径
     */
    public void registerHandler(String path, CallbackServer$CallbackHandler handler) {
        // Registering the same path again replaces the earlier handler, and the map allows this
        // while requests are running.
        callbackHandlers.put(path, handler);
        plugin.getLogger().info(
            messageManager.getPlainMessage("log-callback-register-handler", "path", path));
    }

    /**
     * Entries are trimmed and blanks dropped; addresses are compared as literal strings against
     * getHostAddress(), so "::1" and "0:0:0:0:0:0:0:1" do not match.
     */
    private java.util.Set<String> loadAllowedIps() {
        List<String> ipList = plugin.getConfig().getStringList("callback.allowed-ips");
        // A missing or empty list yields the empty set, which turns filtering off.
        if (ipList == null || ipList.isEmpty()) return Collections.emptySet();
        java.util.Set<String> set = new HashSet<>(ipList.size() * 2);
        for (String ip : ipList) {
            String trimmed = ip.trim();
            if (!trimmed.isEmpty()) set.add(trimmed);
        }
        return Collections.unmodifiableSet(set);
    }

}
