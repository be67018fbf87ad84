/*
 * Starts a WeChat authorization login and reports its result, decodes Base64 nicknames, and
 * decides whether a stored access token must be refreshed. prepareLogin sends a SendAuth request
 * through the WeChat Open SDK, then registers a callback on WXEntryActivity that maps the returned
 * error code onto the LoginCallBack. decodeWxName and loginClientWithToken are separate helpers.
 */
package com.brivatia.pgymanager.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.listeners.LoginCallBack;
import com.brivatia.pgymanager.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Flowable;

import java.io.UnsupportedEncodingException;

public class WeChatLoginUtils {

    private static final String TAG = WeChatLoginUtils.class.getSimpleName();

    /**
     * 判断微信是否安装
     */
    public static boolean isInstallWeiXin(Context context) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, null);
        return wxApi.isWXAppInstalled();
    }

    /**
     * 拉起微信APP进行登录
     */
    public static void prepareLogin(Context context, final LoginCallBack listener) {
        // Without the client app a toast is shown and the listener is never called.
        if (!isInstallWeiXin(context)) {
            ToastUtils.showToastMessage(context, R.string.no_weixin_client);
            return;
        }
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        SendAuth.Req sendAuthreq = new SendAuth.Req();
        sendAuthreq.scope = "snsapi_userinfo";
        sendAuthreq.state = "wechat_sdk_login";
        // The result listener is attached after sendReq returns; the reply reaches it later
        // through WXEntryActivity.
        wxApi.sendReq(sendAuthreq);
        //获取微信返回登录Code
        WXEntryActivity.setOnLoginResultListener((errCode, reason) -> {
            // On success the reason is passed to onSuccess. Cancel maps to -2, denied to -4, and
            // any other code is passed to onError as it is.
            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    if (null != listener) {
                        listener.onSuccess(reason);
                    }
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    if (null != listener) {
                        listener.onError(-2);
                    }
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    if (null != listener) {
                        listener.onError(-4);
                    }
                    break;
                default:
                    if (null != listener) {
                        listener.onError(errCode);
                    }
                    break;
            }
        });
    }

    /**
     * 解码
     *
     * @param wxNick
     */
    public static String decodeWxName(String wxNick) {
        // Flag 0 is Base64.DEFAULT. Malformed input makes decode throw IllegalArgumentException
        // before the try; if UTF-8 decoding threw, the original Base64 text would be returned.
        byte[] decoded = Base64.decode(wxNick, 0);
        try {
            wxNick = new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return wxNick;
    }

    /**
     * 使用微信登录获取的accesstoken进行登录
     *
     * @return
     */
    public static Flowable<String> loginClientWithToken() {
        // A refresh Flowable is returned only when a non-empty access token exists and
        // isTokenExpires() is true. Otherwise, including when there is no token, a Flowable emits
        // "TOKEN_INFO_SUCCESS" once and completes.
        if (!TextUtils.isEmpty(RefreshTokenUtils.getInstance().getAccessToken()) && RefreshTokenUtils.getInstance().isTokenExpires()) {
            return RefreshTokenUtils.getInstance().onRefreshToken();
        }
        return Flowable.just("TOKEN_INFO_SUCCESS");
    }


}
