/*
 * Runs an in-app payment through the WeChat open SDK. startWxPay asks the server for an order for
 * a product id on an io thread. On the main thread, sendWxPayRequest turns the JSON reply into a
 * PayReq and hands it to the SDK. The final result arrives later through a listener set on
 * WXPayEntryActivity, and notifyPayResult maps it to the callback. The callback gets error 2 for a
 * failed or unreadable order, 3 for a user cancel and 5 for any other result code.
 */
package app.util;

import android.content.Context;

import app.bridge.ActionCallback;

import com.brivatia.pgymanager.util.CommonNativeHelper;
import com.brivatia.pgymanager.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WxPayUtils {

    public static boolean isWxPaySupported(Context context) {
        // Compares the API level the installed client supports with the minimum the SDK requires
        // for payment.
        return WXAPIFactory.createWXAPI(context,null).getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    /**
     * 发送支付请求
     */
    public static void sendWxPayRequest (IWXAPI api, ActionCallback callback, String json) throws Exception{
        try {

            JSONObject jsonObject = new JSONObject(json);
            // getJSONObject throws JSONException when "datas" is missing, and the catch below
            // turns that into onError(2).
            JSONObject datasObj = jsonObject.getJSONObject("datas");

            // Any return_code other than SUCCESS reports error 2 and sends no request.
            if(datasObj == null || datasObj.get("return_code")==null || !datasObj.get("return_code").equals("SUCCESS")){
                if(callback!=null) {
                    callback.onError(2);
                }
                return;
            }

            PayReq req = new PayReq();

            //  appid
            req.appId = datasObj.getString("appid");
            // 商家id
            req.partnerId = datasObj.getString("mch_id");
            // 预支付订单
            req.prepayId = datasObj.getString("prepay_id");
            // 随机串
            req.nonceStr = datasObj.getString("nonce_str");
            // 时间戳
            req.timeStamp = datasObj.getString("timestamp");
            // 商家根据财付通文档填写的数据和签名
            req.packageValue = "Sign=WXPay";
            // 商家根据微信开放平台文档对数据做的签名
            req.sign = datasObj.getString("paysign");

            // 请求客户端微信支付
            api.sendReq(req);

            // onFinish only means the request was handed to the SDK, not that the payment
            // succeeded.
            if(callback!=null) {
                callback.onFinish();
            }

            // The payment outcome reaches the callback only through this listener, which each
            // request sets again.
            WXPayEntryActivity.setPayResultListener((resultCode)->{
                notifyPayResult(callback,resultCode);
            });

        } catch (JSONException e) {
            e.printStackTrace();
            if(callback!=null) {
                callback.onError(2);
            }
        }
    }

    public static void onPayError(ActionCallback callback, Throwable throwable) throws Exception {
        if(callback!=null) {
            callback.onError(2);
        }
    }

    /**
     * 开启微信支付
     */
    public static void startWxPay(String pid, Context context,
                                  ActionCallback callback) {

        IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, CommonNativeHelper.getWechatId(), false);

        // flowableTransformer subscribes on io and delivers on the main thread; a failed order
        // request goes to onPayError, which reports error 2.
        UserApi.createWeixinOrder(pid)
                .compose(RxUtils.flowableTransformer())
                .subscribe((data) -> {sendWxPayRequest(iwxapi,callback,data);},
                        (el) -> {onPayError(callback,el);});
    }

    public static void notifyPayResult(ActionCallback callback,int code){
        if(callback!=null){
            // For example, ERR_OK calls onSuccess, ERR_USER_CANCEL calls onError(3) and any other
            // code calls onError(5); with a null callback nothing happens.
            if(code==BaseResp.ErrCode.ERR_OK){
                callback.onSuccess();
            }else if(code==BaseResp.ErrCode.ERR_USER_CANCEL){
                callback.onError(3);
            }else{
                callback.onError(5);
            }
        }
    }

}
