/*
 * Starts a WeChat Pay payment. It asks the app's server to create an order for a device serial and
 * turns the returned fields into a PayReq for the WeChat SDK. Progress and outcome are reported
 * through PayCallBack. The final result arrives later through a static listener on
 * WXPayEntryActivity.
 */
package com.brivatia.pgymanager.util;

import android.content.Context;

import com.brivatia.pgymanager.listeners.PayCallBack;
import com.brivatia.pgymanager.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatPayUtils {

    public static boolean isSupportWeiXinPay(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        // The installed app's reported support level is compared with a fixed threshold; no app id
        // is needed for this query.
        if (api.getWXAppSupportAPI() >= 570425345) {
            return true;
        }
        return false;
    }

    /**
     * Error code 2 covers a failed request, a return_code other than SUCCESS and malformed JSON
     * alike.
     */
    public static void parparePay(String snOrDeviceSn, Context context, PayCallBack payCallBack) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        HttpRequestUtils.weiXinPay(snOrDeviceSn)
                .compose(SubscribeUtils.switchSchedulers())
                .subscribe(json -> {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // getJSONObject throws when datas is missing, so that case ends in the
                        // catch with error 2 rather than in the null check.
                        jsonObject = jsonObject.getJSONObject("datas");
                        if (jsonObject != null && jsonObject.get("return_code") != null
                                && jsonObject.get("return_code").equals("SUCCESS")) {
                            PayReq request = new PayReq();
                            request.appId = jsonObject.getString("appid");
                            request.partnerId = jsonObject.getString("mch_id");
                            request.prepayId = jsonObject.getString("prepay_id");
                            request.nonceStr = jsonObject.getString("nonce_str");
                            request.timeStamp = jsonObject.getString("timestamp");
                            request.packageValue = "Sign=WXPay";
                            request.sign = jsonObject.getString("paysign");
                            api.sendReq(request);
                            // onLoadPayApi only means the request was handed to WeChat, not that
                            // payment succeeded.
                            if (payCallBack != null) {
                                payCallBack.onLoadPayApi();
                            }
                            // The listener is static, so each new payment replaces the previous
                            // one. SDK code 0 maps to onSuccess, -2 (user cancel) to error 3, and
                            // any other code to error 5.
                            WXPayEntryActivity.setOnPayResultListener(errCode -> {
                                if (payCallBack != null) {
                                    if (errCode == 0) {
                                        payCallBack.onSuccess();
                                    } else if (errCode == -2) {
                                        payCallBack.onError(3);
                                    } else {
                                        payCallBack.onError(5);
                                    }
                                }
                            });
                        } else if (payCallBack != null) {
                            payCallBack.onError(2);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        if (payCallBack != null) {
                            payCallBack.onError(2);
                        }
                    }
                }, throwable -> {
                    if (payCallBack != null) {
                        payCallBack.onError(2);
                    }
                });
    }

}
