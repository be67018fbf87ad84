/*
 * Runs an Alipay payment in two stages. preParePay asks the server through HttpRequestUtils.aliPay
 * for a parameter string. aliPay then passes that string to a background RechargeTask, which calls
 * the Alipay SDK's PayTask. The caller learns the outcome only through the optional PayCallBack.
 * It gets onLoadPayApi once the task is queued, then onSuccess or onError with a numeric code
 * after the SDK returns.
 */
package com.brivatia.pgymanager.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.brivatia.pgymanager.alipay.PayResult;
import com.brivatia.pgymanager.bean.AliPayParams;
import com.brivatia.pgymanager.bean.AliPayResult;
import com.brivatia.pgymanager.listeners.PayCallBack;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayUtils {

    /**
     * 预支付操作
     *
     * @param userInfo      用户信息
     * @param pkgName       套餐Id
     * @param activity      activity
     * @param aliPayHandler aliPayHandler
     */
    public static void preParePay(String userInfo, String pkgName, Activity activity, PayCallBack aliPayHandler) {
        // The response passes through SubscribeUtils.switchSchedulers before either consumer runs.
        // The returned Disposable is not stored, so nothing here can cancel the request.
        HttpRequestUtils.aliPay(userInfo, pkgName)
                .compose(SubscribeUtils.<String>switchSchedulers())
                .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(@NonNull String s) throws Exception {
                                   try {
                                       JSONObject jsonObject = new JSONObject(s);
                                       // Only a response code of 100 starts payment, using
                                       // "datas.parameter". Any other code gives onError(2). A
                                       // missing datas or parameter key also gives onError(2),
                                       // because the getters throw JSONException and the catch
                                       // below reports it.
                                       if (jsonObject.getInt("code") == 100) {
                                           aliPay(jsonObject.getJSONObject("datas").getString("parameter"), activity, aliPayHandler);
                                           // This fires right after the task is queued, before the
                                           // SDK has produced any result.
                                           if (aliPayHandler != null) {
                                               aliPayHandler.onLoadPayApi();
                                           }
                                       } else {
                                           if (aliPayHandler != null) {
                                               aliPayHandler.onError(2);
                                           }
                                       }
                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                       if (aliPayHandler != null) {
                                           aliPayHandler.onError(2);
                                       }
                                   }
                               }
                           }
                        , new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        // Transport or stream failures report onError(1), which keeps them apart
                        // from bad server responses (2).
                        if (aliPayHandler != null) {
                            aliPayHandler.onError(1);
                        }
                    }
                });
    }

    /**
     * 支付宝支付操作
     *
     * @param parameter     支付参数
     * @param activity      activity
     * @param aliPayHandler aliPayHandler
     */
    private static void aliPay(String parameter, Activity activity, PayCallBack aliPayHandler) {
        // Activity, parameter and callback are bundled into one object because AsyncTask hands
        // doInBackground a single params array.
        AliPayParams aliPayParams = new AliPayParams();
        aliPayParams.setActivity(activity);
        aliPayParams.setParameter(parameter);
        aliPayParams.setCallBack(aliPayHandler);
        new RechargeTask().execute(aliPayParams);
    }

    /**
     * doInBackground runs the blocking PayTask.pay call off the main thread, and onPostExecute
     * dispatches the callback on the main thread. The callback travels inside AliPayResult from
     * one step to the next.
     */
    private static class RechargeTask extends AsyncTask<AliPayParams, Void, AliPayResult> {

        @Override
        protected AliPayResult doInBackground(AliPayParams... params) {
            PayTask alipay = new PayTask(params[0].getActivity());
            //调用是否显示Dialog
            String resultStr = alipay.pay(params[0].getParameter(), true);

            // PayResult parses the raw SDK string. Only its resultStatus is passed on and the rest
            // is dropped.
            PayResult payResult = new PayResult(resultStr);
            String resultInfo = payResult.getResultStatus();
            AliPayResult aliPayResult = new AliPayResult();
            aliPayResult.setCallBack(params[0].getCallBack());
            aliPayResult.setResult(resultInfo);
            return aliPayResult;
        }

        @Override
        protected void onPostExecute(AliPayResult aliPayResult) {
            // Status mapping: "9000" calls onSuccess, "8000" calls onError(4), "6001" calls
            // onError(3), and any other value calls onError(5). TextUtils.equals handles a null
            // status, which falls into the last case.
            if (TextUtils.equals("9000", aliPayResult.getResult())) {
                if (aliPayResult.getCallBack() != null) {
                    aliPayResult.getCallBack().onSuccess();
                }
            } else {
                if (TextUtils.equals("8000", aliPayResult.getResult())) {
                    if (aliPayResult.getCallBack() != null) {
                        aliPayResult.getCallBack().onError(4);
                    }
                } else if (TextUtils.equals("6001", aliPayResult.getResult())) {
                    if (aliPayResult.getCallBack() != null) {
                        aliPayResult.getCallBack().onError(3);
                    }
                } else {
                    if (aliPayResult.getCallBack() != null) {
                        aliPayResult.getCallBack().onError(5);
                    }
                }
            }
        }
    }
}
