/*
 * Plain holder that bundles an Activity, a parameter string and an ActionCallback so they travel
 * as one object; the accessors only store and return them, with no checks.
 */
package com.brivatia.pgymanager.bean;

import android.app.Activity;

import app.bridge.ActionCallback;

/**
 * 支付宝支付参数
 */
public class AliPayParams {
    private Activity activity;
    private String parameter;
    private ActionCallback callBack;

    public Activity getActivity() {
        return activity;
    }

    public ActionCallback getCallBack() {
        return callBack;
    }

    public String getParameter() {
        return parameter;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCallBack(ActionCallback callBack) {
        this.callBack = callBack;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
