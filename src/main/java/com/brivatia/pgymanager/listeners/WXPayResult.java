/*
 * Single callback that delivers a payment result as an integer code.
 */
package com.brivatia.pgymanager.listeners;

public interface WXPayResult {
    /**
     * 支付结果回调接口
     */
    void onPayResult(int code);
}
