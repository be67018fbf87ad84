/*
 * Runs a payment flow through the Alipay SDK. queryPay requests an order string from UserApi,
 * handleResponse checks the JSON reply and picks the order field, and pay hands that string to an
 * AliPayTask. The task calls PayTask.pay on a background thread, reduces the raw result to its
 * status and maps that status to one ActionCallback call on the main thread. Each failing step
 * reports through onError with its own code, and every callback call is skipped when the callback
 * is null.
 */
package app.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.brivatia.pgymanager.bean.AliPayParams;
import com.brivatia.pgymanager.bean.AliPayResult;

import app.bridge.ActionCallback;

import payment.AliPayResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayUtil {

    public static void pay(String alipayOrder, Activity activity, ActionCallback callback) {
        AliPayTask aliPayTask = new AliPayTask();
        AliPayParams aliPayParams = new AliPayParams();
        aliPayParams.setActivity(activity);
        aliPayParams.setParameter(alipayOrder);
        aliPayParams.setCallBack(callback);
        aliPayTask.execute(aliPayParams);
    }

    public static void handleResponse(boolean needStartMemberCenter, Activity activity, ActionCallback callback, String response) throws Exception {
        try {
            JSONObject jSONObject = new JSONObject(response);
            // Only code 100 proceeds. In that case onFinish is called right after the task is
            // queued, not once the payment completes; any other code, or a JSON parse error, gives
            // onError(2).
            if (jSONObject.getInt("code") == 100) {
                pay(jSONObject.getJSONObject("datas").getString(needStartMemberCenter ? "info" : "parameter"), activity, callback);
                if (callback != null) {
                    callback.onFinish();
                }
            } else if (callback != null) {
                callback.onError(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(2);
            }
        }
    }

    public static void queryPay(String str, String alipayOrder, Activity activity, ActionCallback callback) {
        // An empty str creates a new order and reads its order string from "info"; otherwise the
        // existing order is fetched and its string is read from "parameter".
        boolean isEmpty = TextUtils.isEmpty(str);
        (isEmpty ? UserApi.createAlipayOrder(alipayOrder) : UserApi.getAlipayOrder(str, alipayOrder)).compose(RxUtils.flowableTransformer()).subscribe(json -> {
            handleResponse(isEmpty, activity, callback, json);
        }, throwable -> {
            onPayError(callback, throwable);
        });
    }

    public static void onPayError(ActionCallback callback, Throwable th) throws Exception {
        if (callback != null) {
            callback.onError(1);
        }
    }

    public static class AliPayTask extends AsyncTask<AliPayParams, Void, AliPayResult> {
        public AliPayTask() {
        }

        @Override
        public AliPayResult doInBackground(AliPayParams... aliPayParamsArr) {
            String rawResult = new PayTask(aliPayParamsArr[0].getActivity()).pay(aliPayParamsArr[0].getParameter(), true);
            AliPayResultParser aliPayResultParser = new AliPayResultParser(rawResult);
            String resultStatus = aliPayResultParser.getResultStatus();
            AliPayResult aliPayResult = new AliPayResult();
            // The callback travels inside the result so that onPostExecute, which receives only
            // the result, can reach it.
            aliPayResult.setCallBack(aliPayParamsArr[0].getCallBack());
            aliPayResult.setResult(resultStatus);
            return aliPayResult;
        }

        @Override
        public void onPostExecute(AliPayResult aliPayResult) {
            // Status "9000" gives onSuccess, while "8000", "6001" and any other status give
            // onError with 4, 3 and 5 respectively.
            if (TextUtils.equals("9000", aliPayResult.getResult())) {
                if (aliPayResult.getCallBack() != null) {
                    aliPayResult.getCallBack().onSuccess();
                }
            } else if (TextUtils.equals("8000", aliPayResult.getResult())) {
                if (aliPayResult.getCallBack() != null) {
                    aliPayResult.getCallBack().onError(4);
                }
            } else if (TextUtils.equals("6001", aliPayResult.getResult())) {
                if (aliPayResult.getCallBack() != null) {
                    aliPayResult.getCallBack().onError(3);
                }
            } else if (aliPayResult.getCallBack() != null) {
                aliPayResult.getCallBack().onError(5);
            }
        }
    }
}
