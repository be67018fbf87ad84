package com.brivatia.pgymanager.bean;

import app.bridge.ActionCallback;

/**
 * An Alipay result and the callback it goes to.
 */
public class AliPayResult {
    private ActionCallback callBack;
    private String result;

    public ActionCallback getCallBack() {
        return callBack;
    }

    public void setCallBack(ActionCallback callBack) {
        this.callBack = callBack;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
