/*
 * Bridge object exposed to page JavaScript. Each @JavascriptInterface method takes a string from
 * the page, usually JSON, and turns it into at most one Message for the Handler passed to the
 * constructor, tagged with one of the MSG_ codes. The Handler's owner does the actual work, and
 * the bridge keeps no state besides that Handler. Methods that need a field check that the raw
 * text contains the key, parse it with JSONObject, and report empty, keyless or invalid input
 * through sendServiceError as MSG_SERVICE_FAIL.
 */
package com.brivatia.pgymanager.listeners;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.bean.PayInfo;
import com.brivatia.pgymanager.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebViewCallBack {
    /**
     * The what codes the Handler switches on to tell the bridge calls apart.
     */
    public static final int MSG_SEND_PAY_PARAMS = 1;
    public static final int MSG_SEND_PAY_PARAMS_FAIL = 2;
    public static final int MSG_BROWSER = 3;
    public static final int MSG_JUMP = 4;
    public static final int MSG_IN_APP_JUMP = 5;
    public static final int MSG_BACK = 6;
    public static final int MSG_LOGIN = 7;
    public static final int MSG_SESSION_TIME_OUT = 8;
    public static final int MSG_CALL_TEL = 9;
    public static final int MSG_SCAN_QR_CODE = 10;
    public static final int MSG_SCAN_QR_CODE_GET_CODE = 11;
    public static final int MSG_LOGOUT = 12;
    public static final int MSG_CLOSE_WINDOW = 13;
    public static final int MSG_SERVICE_FAIL = 14;
    public static final int MSG_CLOSE_WEB_NEW_NAVIGATION = 15;
    public static final int MSG_CLOSE_APP = 16;
    public static final int MSG_DOWNLOAD_VPN = 17;
    public static final int MSG_SHARE = 18;
    public static final int MSG_SET_AUTH = 19;
    public static final int MSG_BIND_WECHAT = 20;
    public static final int MSG_MODIFY_PASSWD = 21;
    public static final int MSG_PAGELOADED = 22;
    public static final int MSG_PRIVACY_SETTING = 23;


    /**
     * Key read by closeApp; its boolean value becomes the obj of MSG_CLOSE_APP.
     */
    private static final String ENABLE = "enabled";

    /**
     * Key read by jump, inAppJump, openUrl, back, downloadVpn and handleShare.
     */
    private static final String URL = "url";

    private static final String TAG = BaseWebViewCallBack.class.getSimpleName();

    //i.跳转app内部h5页面
    private static final String REDIRECT = "redirect";

    //ii.跳转第三方浏览器中打开
    private static final String BROWSER = "openUrl";

    //打开app自己的h5页面（支付，认证，成功失败页等）
    private static final String PAY = "pay";

    private static final String LOGIN = "login";
    //退出登录
    private static final String LOGOUT = "logout";

    private static final String SESSION_TIME_OUT = "sesstimeout";

    private static final String CALL_TEL = "calltel";

    private static final String CLOSE_WINDOW = "close_window";

    private static final String SCAN_QR_CODE = "scanQrcode";

    private static final String SCAN_QR_CODE_GET_SN = "scanQrcodeGetSn";

    private static final String BACK = "back";

    private static final String SHOW_TAB_BAR = "showtabbar";

    private static final String CLOSE_WEB_NAVIAGTION = "closeWebNavigation";

    private static final String CLOSE_APP = "closeApp";

    /**
     * WebView calls bridge methods on a background thread, so posting to this Handler moves the
     * work onto the Handler's looper thread.
     */
    private Handler mHandler;

    /**
     * Key read by calltel.
     */
    private static final String PHONE_CODE = "phonecode";

    public BaseWebViewCallBack(Handler handler) {
        mHandler = handler;
    }


    /**
     * The page argument is ignored; only the request to scan is passed on.
     */
    @JavascriptInterface
    public void scanQrcode(String msg) {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_SCAN_QR_CODE);
        }
    }

    @JavascriptInterface
    public void scanQrcodeGetSn(String msg) {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_SCAN_QR_CODE_GET_CODE);
        }
    }

    /**
     * app 获取登录信息；
     */
    @JavascriptInterface
    public void login(String msg) {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_LOGIN);
        }
    }

    /**
     * session过期
     */
    @JavascriptInterface
    public void sesstimeout(String msg) {
        LogUtils.i(BaseActivity.BASE_TAG, "sesstimeout >>>>" + msg);
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_SESSION_TIME_OUT);
        }
    }

    /**
     * Sends the same code as sesstimeout, so the Handler cannot tell the two calls apart.
     */
    @JavascriptInterface
    public void loginTimeout(String msg) {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_SESSION_TIME_OUT);
        }
    }


    @JavascriptInterface
    public void calltel(String msg) {
        try {

            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                // contains tests a substring of the raw text, not a key. If the word appears only
                // inside a value, getString throws JSONException and the catch sends
                // MSG_SERVICE_FAIL. For example, {"phonecode":"12345"} sends MSG_CALL_TEL with obj
                // "12345".
                if (msg.contains(PHONE_CODE)) {
                    if (null != mHandler) {
                        Message message = Message.obtain(mHandler, MSG_CALL_TEL, obj.getString(PHONE_CODE));
                        message.sendToTarget();
                    }
                } else {
                    sendServiceError();
                }
            } else {
                sendServiceError();
            }
        } catch (JSONException e) {
            sendServiceError();
        }
    }

    @JavascriptInterface
    public void closeWindow(String msg) {

        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_CLOSE_WINDOW);
        }
    }
    /**
     * Passes the raw string, unparsed, as the obj of MSG_SET_AUTH; empty input is dropped without
     * any message.
     */
    @JavascriptInterface
    public void setAuth(String msg) {
        if (!TextUtils.isEmpty(msg) && null != mHandler) {
            Message message = Message.obtain(mHandler, MSG_SET_AUTH, msg);
            message.sendToTarget();
        }
    }


    @JavascriptInterface
    public void logout(String msg) {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_LOGOUT);
        }
    }


    /**
     * Sends the "url" value as the obj of MSG_JUMP, so {"url":"x"} gives obj "x". inAppJump,
     * openUrl and back follow the same checks with their own codes.
     */
    @JavascriptInterface
    public void jump(String msg) {
        try {

            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                if (msg.contains(URL)) {
                    Message message = Message.obtain(mHandler, MSG_JUMP, obj.getString(URL));
                    message.sendToTarget();
                } else {
                    sendServiceError();
                }
            } else {
                sendServiceError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendServiceError();
        }
    }

    @JavascriptInterface
    public void inAppJump(String msg) {
        try {

            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                if (msg.contains(URL)) {
                    Message message = Message.obtain(mHandler, MSG_IN_APP_JUMP, obj.getString(URL));
                    message.sendToTarget();
                } else {
                    sendServiceError();
                }
            } else {
                sendServiceError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendServiceError();
        }
    }

    @JavascriptInterface
    public void orderinfo(String msg) {
        try {
            if (!TextUtils.isEmpty(msg)) {
                // Fields missing from the JSON are left unset on PayInfo and the message is still
                // sent. Only empty or unparsable input sends MSG_SEND_PAY_PARAMS_FAIL, which takes
                // the place of the general service error here.
                JSONObject obj = new JSONObject(msg);
                PayInfo info = new PayInfo();
                if (obj.has("sn"))
                    info.setSn(obj.getString("sn"));
                if (obj.has("paymentid"))
                    info.setPayId(obj.getString("paymentid"));
                Message message = Message.obtain(mHandler, MSG_SEND_PAY_PARAMS, info);
                message.sendToTarget();
            } else {
                if (null != mHandler) {
                    mHandler.sendEmptyMessage(MSG_SEND_PAY_PARAMS_FAIL);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != mHandler) {
                mHandler.sendEmptyMessage(MSG_SEND_PAY_PARAMS_FAIL);
            }
        }
    }

    @JavascriptInterface
    public void privacyPolicy(String msg) {
        if (null != mHandler){
            mHandler.sendEmptyMessage(MSG_PRIVACY_SETTING);
        }
    }

    @JavascriptInterface
    public void openUrl(String msg) {
        try {

            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                if (msg.contains(URL)) {
                    Message message = Message.obtain(mHandler, MSG_BROWSER, obj.getString(URL));
                    message.sendToTarget();
                } else {
                    sendServiceError();
                }
            } else {
                sendServiceError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendServiceError();
        }
    }


    @JavascriptInterface
    public void back(String msg) {
        try {

            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                if (msg.contains(URL)) {
                    Message message = Message.obtain(mHandler, MSG_BACK, obj.getString(URL));
                    message.sendToTarget();
                } else {
                    sendServiceError();
                }
            } else {
                sendServiceError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendServiceError();
        }
    }

    /**
     * Unlike the other url methods, empty input, a missing key or invalid JSON here sends nothing
     * at all.
     */
    @JavascriptInterface
    public void downloadVpn(String msg) {

        try {
            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                if (msg.contains(URL)) {
                    Message message = Message.obtain(mHandler, MSG_DOWNLOAD_VPN, obj.getString(URL));
                    message.sendToTarget();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeWebNavigation(String msg) {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_CLOSE_WEB_NEW_NAVIGATION);
        }
    }

    @JavascriptInterface
    public void bindWechat(String account) {
        LogUtils.i(TAG, "accout: " + account);

        // The account string is passed on as given, with no parsing and no empty check.
        Message message = Message.obtain(mHandler, MSG_BIND_WECHAT, account);
        message.sendToTarget();
    }

    @JavascriptInterface
    public void shareWechat(String json) {
        handleShare(json, "wechat");
    }

    @JavascriptInterface
    public void pwdChange(String msg){
        if (null != mHandler) {
            // MSG_MODIFY_PASSWD arrives after a 1000 ms delay rather than at once.
            mHandler.sendEmptyMessageDelayed(MSG_MODIFY_PASSWD,1000);
        }
    }

    @JavascriptInterface
    public void pageLoaded(String msg){
        if (mHandler != null){
            mHandler.sendEmptyMessage(MSG_PAGELOADED);
        }

    }

    /**
     * Expects JSON with an "enabled" value, sent boxed as the message obj. Empty, keyless or
     * invalid input sends nothing, and a value that is not boolean-like throws JSONException,
     * which is caught below.
     */
    @JavascriptInterface
    public void closeApp(String data){
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject object = new JSONObject(data);
                if (data.contains(ENABLE)){
                    Message.obtain(mHandler,MSG_CLOSE_APP,object.getBoolean(ENABLE)).sendToTarget();
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Passes a null share type; shareWechat passes "wechat" instead.
     */
    @JavascriptInterface
    public void share(String msg) {
        handleShare(msg, null);
    }

    /**
     * Builds a string map for MSG_SHARE. The page's "title" is stored under "subject", "url" is
     * copied, and "share_type" is always put, possibly as null, which HashMap allows. For example,
     * shareWechat with {"title":"A","url":"u"} yields {subject=A, url=u, share_type=wechat}. Keys
     * missing from the input are simply left out of the map.
     */
    private void handleShare(String msg, String shareType) {
        LogUtils.e(TAG, "share---msg---" + msg);
        Map<String, String> map = new HashMap<>();
        Message mMessage;
        try {
            if (!TextUtils.isEmpty(msg)) {
                JSONObject obj = new JSONObject(msg);
                if (msg.contains("title"))
                    map.put("subject", obj.getString("title"));
                if (msg.contains(URL)) {
                    map.put(URL, obj.getString(URL));
                }
                map.put("share_type", shareType);

                // what and obj are set by hand here, which has the same effect as the
                // obtain(handler, what, obj) form used elsewhere.
                mMessage = Message.obtain(mHandler);
                mMessage.what = MSG_SHARE;
                mMessage.obj = map;
                mMessage.sendToTarget();

            } else {
                sendServiceError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendServiceError();
        }
    }

    /**
     * Shared failure path for bad bridge input; it does nothing when there is no Handler.
     */
    private void sendServiceError() {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_SERVICE_FAIL);
        }
    }
}
