/*
 * Handles WeChat login through the WeChat open SDK. loginWechat sends an authorization request and
 * registers a callback on WXEntryActivity, and dispatchWechatResult routes the result that reaches
 * that callback to the caller's ResultCallback. getAccessToken separately decides whether a token
 * request is needed.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.util.CommonNativeHelper;
import com.brivatia.pgymanager.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.bridge.ResultCallback;

import io.reactivex.Flowable;

public class WechatLoginUtil {

    public static void dispatchWechatResult(ResultCallback resultCallback, int i, String data) {
        // Codes -4 and -2 are passed on unchanged to onError, and 0 passes data to onSuccess; any
        // other code, or a null callback, does nothing.
        switch (i) {
            case -4:
                if (resultCallback != null) {
                    resultCallback.onError(-4);
                    break;
                }
                break;
            case -2:
                if (resultCallback != null) {
                    resultCallback.onError(-2);
                    break;
                }
                break;
            case 0:
                if (resultCallback != null) {
                    resultCallback.onSuccess(data);
                    break;
                }
                break;
        }
    }

    public static Flowable<String> getAccessToken() {
        // A token request is made only when an access token exists and isRefreshExpired is true;
        // otherwise the marker string is emitted at once.
        if (TextUtils.isEmpty(TokenManager.getInstance().getAccessToken()) || !TokenManager.getInstance().isRefreshExpired()) {
            return Flowable.just("TOKEN_INFO_SUCCESS");
        }
        return TokenManager.getInstance().requestToken();
    }

    public static void loginWechat(Context context, ResultCallback resultCallback) {
        // When WeChat is not installed, a toast is shown and no request or callback is set up.
        if (!isWechatInstalled(context)) {
            ToastUtil.show(context, R.string.wechat_not_install);
            return;
        }
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, CommonNativeHelper.getWechatId(), false);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_login";
        wxapi.sendReq(req);
        WXEntryActivity.setAuthCallback((errCode, data) -> {
            dispatchWechatResult(resultCallback, errCode, data);
        });
    }

    public static boolean isWechatInstalled(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        return api.isWXAppInstalled();
    }
}
