package org.draridex.yupay.service;

/**
 * 回调处理结果：HTTP 状态码与响应体。
 */
public class CallbackServer$CallbackResult {

    final int statusCode;
    final String responseBody;

    public CallbackServer$CallbackResult(int statusCode, String responseBody) {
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
