/*
 * Lets JavaScript in a WebView call into the app, and forwards each call as a Message to one
 * Handler. Methods marked @JavascriptInterface run on a WebView background thread, so the Handler
 * moves the work to its own looper thread. Each entry point either ignores its argument or parses
 * it as JSON. It then posts a Message whose what code names the call, with the parsed value as its
 * object. The Handler is the only shared state, and its receiver must switch on these same codes.
 * Most parse failures post code 14 through sendFailure.
 */
package app.bridge;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.bean.PayInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtils;

public class JsBridge {
    /**
     * Receives every message this bridge posts. It is public and non-final, so it can be
     * reassigned after construction, and most entry points skip posting when it is null.
     */
    public Handler handler;

    public JsBridge(Handler handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void orderinfo(String orderinfo) {
        // Empty or null input is reported with code 2, not the shared failure code 14 that
        // sendFailure posts.
        if (!TextUtils.isEmpty(orderinfo)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(orderinfo);
                PayInfo payInfo = new PayInfo();
                // Both keys are optional. A payload with neither key still posts code 1 with an
                // empty PayInfo.
                if (jsonObject.has("sn")) {
                    String sn = jsonObject.getString("sn");
                    payInfo.setSn(sn);
                }
                if (jsonObject.has("paymentid")) {
                    String paymentid = jsonObject.getString("paymentid");
                    payInfo.setPayId(paymentid);
                }
                Message.obtain(handler, 1, payInfo).sendToTarget();
            } catch (JSONException e) {
                // Malformed JSON also maps to code 2.
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            }
        } else {
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        }
    }

    @JavascriptInterface
    public void openUrl(String info) {
        // openUrl, jump, inAppJump and back have the same shape and differ only in the code they
        // post: 3, 4, 5 and 6.
        if (!TextUtils.isEmpty(info)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(info);
                // The test looks for the substring in the raw text, not among the parsed keys. For
                // example, {"link":"url"} passes it, but getString("url") then throws, and the
                // catch posts code 14.
                if (info.contains("url")) {
                    Message.obtain(handler, 3,
                            jsonObject.getString("url")).sendToTarget();
                } else {
                    sendFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendFailure();
            }
        } else {
            sendFailure();
        }
    }


    @JavascriptInterface
    public void jump(String info) {
        if (!TextUtils.isEmpty(info)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(info);
                if (info.contains("url")) {
                    Message.obtain(handler, 4,
                            jsonObject.getString("url")).sendToTarget();
                } else {
                    sendFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendFailure();
            }
        } else {
            sendFailure();
        }
    }

    @JavascriptInterface
    public void inAppJump(String info) {
        if (!TextUtils.isEmpty(info)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(info);
                if (info.contains("url")) {
                    Message.obtain(handler, 5,
                            jsonObject.getString("url")).sendToTarget();
                } else {
                    sendFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendFailure();
            }
        } else {
            sendFailure();
        }
    }

    @JavascriptInterface
    public void back(String info) {
        if (!TextUtils.isEmpty(info)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(info);
                if (info.contains("url")) {
                    Message.obtain(handler, 6,
                            jsonObject.getString("url")).sendToTarget();
                } else {
                    sendFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendFailure();
            }
        } else {
            sendFailure();
        }
    }

    @JavascriptInterface
    public void sesstimeout(String info) {
        // Logs the payload and then posts code 8. loginTimeout posts the same code without
        // logging, so the receiver cannot tell the two calls apart.
        LogUtils.logInfoTagged(BaseActivity.TAG, "sesstimeout >>>>" + info);
        if (handler != null) {
            handler.sendEmptyMessage(8);
        }
    }

    @JavascriptInterface
    public void loginTimeout(String info) {
        if (handler != null) {
            handler.sendEmptyMessage(8);
        }
    }

    @JavascriptInterface
    public void calltel(String info) {
        if (!TextUtils.isEmpty(info)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(info);
                // The phone number goes out as a string under code 9. Unlike the url methods, this
                // one skips the post when the handler is null.
                if (info.contains("phonecode")) {
                    if (handler != null) {
                        Message.obtain(handler, 9,
                                jsonObject.getString("phonecode")).sendToTarget();
                    }
                } else {
                    sendFailure();
                }
            } catch (JSONException e) {
                sendFailure();
            }
        } else {
            sendFailure();
        }
    }

    @JavascriptInterface
    public void login(String info) {
        // login, logout, closeWindow and closeWebNavigation ignore their argument and post only a
        // bare code: 7, 12, 13 and 15.
        if (handler != null) {
            handler.sendEmptyMessage(7);
        }
    }

    @JavascriptInterface
    public void logout(String info) {
        if (handler != null) {
            handler.sendEmptyMessage(12);
        }
    }

    @JavascriptInterface
    public void closeWindow(String info) {
        if (handler != null) {
            handler.sendEmptyMessage(13);
        }
    }

    @JavascriptInterface
    public void closeWebNavigation(String info) {
        if (handler != null) {
            handler.sendEmptyMessage(15);
        }
    }

    // Tells the handler that a bridge call carried missing or invalid data.
    public final void sendFailure() {
        // Code 14 is the failure signal for every parsing entry point except orderinfo, which uses
        // 2, and closeApp and downloadVpn, which post nothing on failure.
        if (handler != null) {
            handler.sendEmptyMessage(14);
        }
    }

    @JavascriptInterface
    public void scanQrcode(String info) {
        // Both scan entry points ignore their argument; only the code, 10 or 11, tells them apart.
        if (handler != null) {
            handler.sendEmptyMessage(10);
        }
    }

    @JavascriptInterface
    public void scanQrcodeGetSn(String info) {
        if (handler != null) {
            handler.sendEmptyMessage(11);
        }
    }

    @JavascriptInterface
    public void pageLoaded(String info) {
        // pageLoaded and privacyPolicy likewise post bare codes, 22 and 23.
        if (handler != null) {
            handler.sendEmptyMessage(22);
        }
    }

    @JavascriptInterface
    public void privacyPolicy(String info) {
        if (handler != null) {
            handler.sendEmptyMessage(23);
        }
    }

    @JavascriptInterface
    public void AliyunCaptchaSuccess(String verifyParam) {
        if (handler != null) {
            // The verification string is forwarded unparsed as the message object under code 24;
            // the failure variant below uses code 25.
            Message message = Message.obtain();
            message.what = 24;
            message.obj = verifyParam;
            handler.sendMessage(message);
        }

    }

    @JavascriptInterface
    public void AliyunCaptchaFail(String verifyParam) {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 25;
            message.obj = verifyParam;
            handler.sendMessage(message);
        }
    }

    @JavascriptInterface
    public void pwdChange(String info) {
        if (handler != null) {
            // The message is delayed by 1000 ms, so the receiver handles code 21 about a second
            // after the page calls this.
            handler.sendEmptyMessageDelayed(21, 1000L);
        }

    }

    @JavascriptInterface
    public void shareWechat(String info) {
        // Passes a fixed share type, while share below passes null. In both cases the map holds a
        // share_type key, which is null for share.
        sendShare(info, "wechat");
    }

    @JavascriptInterface
    public void share(String info) {
        sendShare(info, null);
    }

    public final void sendShare(String info, String share_type) {
        // The page's title becomes the subject entry and its url becomes the url entry. A key
        // missing from the payload is left out, so {"title":"A"} gives subject=A plus share_type
        // and no url entry.
        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                if (info.contains("title")) {
                    String title = jsonObject.getString("title");
                    map.put("subject", title);
                }
                if (info.contains("url")) {
                    String url = jsonObject.getString("url");
                    map.put("url", url);
                }
                map.put("share_type", share_type);
                // Message.obtain(handler) sets the message target, so sendToTarget delivers code
                // 18 to this handler.
                Message message = Message.obtain(handler);
                message.what = 18;
                message.obj = map;
                message.sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
                sendFailure();
            }
        } else {
            sendFailure();
        }
    }

    @JavascriptInterface
    public void closeApp(String info) {
        // Failures here post nothing at all: empty input, bad JSON and a missing enabled key all
        // end silently. On success the boolean goes out boxed under code 16.
        if (!TextUtils.isEmpty(info)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(info);
                if (info.contains("enabled")) {
                    boolean enabled = jsonObject.getBoolean("enabled");
                    Message.obtain(handler, 16, enabled).sendToTarget();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @JavascriptInterface
    public void downloadVpn(String info) {
        // Fails silently in the same way as closeApp; a found URL string is posted under code 17.
        if (!TextUtils.isEmpty(info)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(info);
                if (info.contains("url")) {
                    String url = jsonObject.getString("url");
                    Message.obtain(handler, 17,
                            url).sendToTarget();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void setAuth(String info) {
        // Forwards the raw text unparsed under code 19, and only when it is non-empty and a
        // handler exists.
        if (!TextUtils.isEmpty(info) && handler != null) {
            Message.obtain(handler, 19,
                    info).sendToTarget();
        }

    }

    @JavascriptInterface
    public void bindWechat(String info) {
        // Forwards the raw argument under code 20 with no checks, so an empty or null value also
        // reaches the receiver.
        Message.obtain(handler, 20,
                info).sendToTarget();
    }
}
