package org.draridex.yupay.service;

import java.util.Locale;
import java.util.Map;

/**
 * 回调请求快照：由 {@link CallbackServer$UnifiedHttpHandler} 构造，头名已转为小写。
 */
public class CallbackServer$IncomingRequest {

    final String method;
    final String path;
    final String body;
    final Map<String, String> headers;
    final String remoteAddr;

    CallbackServer$IncomingRequest(String method, String path, String body,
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
