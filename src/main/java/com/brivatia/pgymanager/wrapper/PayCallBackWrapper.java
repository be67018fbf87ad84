/*
 * Supplies empty bodies for onLoadPayApi, onSuccess and onError, so a subclass overrides only the
 * callbacks it needs.
 */
package com.brivatia.pgymanager.wrapper;

import com.brivatia.pgymanager.listeners.PayCallBack;

public abstract class PayCallBackWrapper implements  PayCallBack {
    public PayCallBackWrapper() {
    }

    @Override
    public void onLoadPayApi() {

    }

    @Override
    public void onSuccess()  {

    }

    @Override
    public void onError(int errorCode) {

    }


}
