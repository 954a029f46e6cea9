/*
 * Builds the registry of payment services from config and routes their notification callbacks
 * through one shared CallbackServer. start reads the default method and creates the WeChat service
 * (on unless configured off) and the Alipay service (off unless enabled). It registers each
 * service's handler under the path taken from its notify-url, and starts the server only if at
 * least one service was added. stop shuts the server down and empties the registry, so lookups
 * return nothing until start runs again.
 */
package mapkit;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.draridex.yupay.Yupay;
import org.draridex.yupay.service.AlipayService;
import org.draridex.yupay.service.CallbackServer;
import org.draridex.yupay.service.WeChatPayService;

public final class PaymentManager {
    public final Yupay plugin;
    /**
     * Keys are "wechat" and "alipay", the same strings getService expects.
     */
    public final Map<String, PaymentMethod> services = new HashMap<>();
    private final CallbackServer callbackServer; // 统一回调服务器
    /**
     * Set only by start from pay.default-method; the name is not checked against the registered
     * services.
     */
    public String defaultMethod;
    
    public PaymentManager(Yupay plugin) {
        this.plugin = plugin;
        this.callbackServer = new CallbackServer(plugin);
    }
    
    public final void start() {
        // 从配置中读取默认支付方式
        defaultMethod = plugin.getConfig().getString("pay.default-method", "wechat");
        
        // 初始化所有启用的支付服务并注册回调
        if (plugin.getConfig().getBoolean("wechat.enabled", true)) {
            try {
                // 微信支付服务
                WeChatPayService wechatService = new WeChatPayService(plugin);
                // The service is added before its callback is registered, so a failed registration
                // is logged but the service stays in the map.
                services.put("wechat", wechatService);
                // 从notify-url解析路径
                String wechatPath = toCallbackPath(plugin.getConfig().getString("wechat.notify-url", "http://your-server.com:8080/wechat/notify"));
                callbackServer.registerHandler(wechatPath, wechatService.getCallbackHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("微信支付服务初始化失败: " + e.getMessage());
            }
        }
        
        if (plugin.getConfig().getBoolean("alipay.enabled", false)) {
            try {
                // 支付宝支付服务
                AlipayService alipayService = new AlipayService(plugin);
                services.put("alipay", alipayService);
                // 从notify-url解析路径
                String alipayPath = toCallbackPath(plugin.getConfig().getString("alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify"));
                callbackServer.registerHandler(alipayPath, alipayService.createCallbackHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("支付宝支付服务初始化失败: " + e.getMessage());
            }
        }
        
        // 启动回调服务器（如果有支付服务启用）
        if (!services.isEmpty()) {
            // With no service registered the server is never started.
            callbackServer.start();
        }
    }
    
    /**
     * 停止回调服务器并清空支付服务
     */
    public final void stop() {
        // 停止回调服务器
        callbackServer.stop();
        
        // 清空服务映射
        services.clear();
        plugin.getLogger().info("所有支付服务已停止");
    }
    
    /**
     * 获取指定的支付服务
     * @param method 支付方式：wechat/alipay
     * @return 支付服务实例，如果不存在则返回null
     */
    public final PaymentMethod getService(String method) {
        return services.get(method);
    }
    
    /**
     * 获取所有可用的支付服务
     * @return 支付服务映射
     */
    public final Map<String, PaymentMethod> getServices() {
        // Returns a copy, so callers cannot change the registry through it.
        return new HashMap<>(services);
    }
    
    /**
     * 将完整的回调URL转换为URI路径
     */
    private String toCallbackPath(String fullUrl) {
        if (fullUrl == null || fullUrl.isEmpty()) {
            return "/pay/notify";
        }
        
        try {
            // 如果已经是路径格式，直接返回
            if (fullUrl.startsWith("/")) {
                return fullUrl;
            }
            
            // 解析完整URL
            URI uri = new URI(fullUrl);
            String path = uri.getPath();
            
            // 确保路径不为空
            if (path == null || path.isEmpty()) {
                return "/";
            }
            
            return path;
        } catch (Exception e) {
            // 解析失败时记录错误
            plugin.getLogger().warning("解析回调URL失败: " + fullUrl + "，错误: " + e.getMessage());
            // 尝试提取路径部分（处理可能包含协议前缀的情况）
            int slashIndex = fullUrl.indexOf('/', fullUrl.indexOf("//") + 2);
            // The fallback cuts at the first '/' after "//"; without "//" the search starts at
            // index 1.
            if (slashIndex != -1) {
                return fullUrl.substring(slashIndex);
            }
            return "/pay/notify";
        }
    }
}
