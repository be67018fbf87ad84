/*
 * Receives callbacks from the WeChat open SDK and passes them to the host app. onCreate builds an
 * IWXAPI with the app id from CommonNativeHelper, registers it, and hands the launching intent to
 * handleIntent, which calls onReq or onResp; onNewIntent does the same for an intent delivered to
 * a running instance. Responses go to the static callbacks set through setAuthCallback and
 * setPayCallback, and then the activity closes without animation. A show-message request stores
 * its extra data and starts the app's login jump.
 */
package com.brivatia.pgymanager.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.util.CommonNativeHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util.LogUtils;

/**
 * 微信授权/分享等，回调宿主
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "WXEntryActivity";
    public IWXAPI api;
    /**
     * Each field holds one listener, replaced by its setter and kept after delivery. With a null
     * listener the result is dropped, but the activity still finishes.
     */
    public static AuthCallback sAuthCallback;
    public static PayCallback sPayCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_entry);
        String wechatId = CommonNativeHelper.getWechatId();
        api = WXAPIFactory.createWXAPI(this, wechatId, false);
        api.registerApp(wechatId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one that first started
        // the activity.
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        //处理第三方使用微信 消息唤醒
        if (req.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
            WXMediaMessage wxMsg = showReq.message;
            // messageExt is stored on the application before jumpToLogin runs. Other request types
            // leave the activity open.
            PgymanagerApplication.pendingJumpPage = wxMsg.messageExt;
            if (getApplication() instanceof PgymanagerApplication) {
                ((PgymanagerApplication) getApplication()).jumpToLogin("");
            }
            finish();
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        LogUtils.logInfoTagged(TAG, "baseResp---type---" + baseResp.getType());
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (sAuthCallback != null) {
                // The cast relies on the COMMAND_SENDAUTH check. The callback receives the SDK
                // error code and the authorization code.
                sAuthCallback.onAuthResult(baseResp.errCode, ((SendAuth.Resp) baseResp).code);
            }
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            if (sPayCallback != null) {
                sPayCallback.onPayResult(baseResp.errCode);
            }
        }
        finish();
        overridePendingTransition(0, 0);
    }

    public interface AuthCallback {
        void onAuthResult(int errCode, String code);
    }

    /**
     * 向宿主注册一个获取OAuth授权结果的回调监听
     *
     * @param authCallback 授权回调接口
     */
    public static void setAuthCallback(AuthCallback authCallback) {
        sAuthCallback = authCallback;
    }

    public interface PayCallback {
        void onPayResult(int code);
    }

    /**
     * 向宿主注册一个获取微信分享结果的回调监听
     *
     * @param payCallback 分享回调接口
     */
    public static void setPayCallback(PayCallback payCallback) {
        sPayCallback = payCallback;
    }
}
