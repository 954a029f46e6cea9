package org.draridex.yupay.service;

/**
 * 支付渠道回调处理器：{@link CallbackServer} 按路径把 POST 请求交给它。
 */
public interface CallbackServer$CallbackHandler {

    CallbackServer$CallbackResult handle(CallbackServer$IncomingRequest request);
}
