/*
 * Receives the intents WeChat sends back after a payment. onCreate and onNewIntent pass each
 * intent to IWXAPI.handleIntent, which calls onResp on this activity. A pay response is forwarded
 * to a static listener, and the activity then closes.
 */
package com.brivatia.pgymanager.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivatia.pgymanager.listeners.WXPayResult;
import com.brivatia.pgymanager.util.CommonNativeHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Static, so it outlives any one activity instance and must be set before the payment starts.
     * It stays in place until it is replaced.
     */
    public static WXPayResult sPayResultListener;
    public IWXAPI api;

    public static void setPayResultListener(WXPayResult listener) {
        sPayResultListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, CommonNativeHelper.getWechatId(), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest intent delivered to the running instance.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && sPayResultListener != null) {
            sPayResultListener.onPayResult(resp.errCode);
        }
        // Runs for every response, including other types and when no listener is set, so the
        // activity never stays open.
        finish();
    }
}
