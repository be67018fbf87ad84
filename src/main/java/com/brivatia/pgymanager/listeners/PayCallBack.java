/*
 * Reports payment progress and outcome; onError receives one of the ERROR_ codes 1 to 5 declared
 * here.
 */
package com.brivatia.pgymanager.listeners;

public interface PayCallBack {
    int ERROR_GET_PAY_INFO_FAIL = 1;
    int ERROR_GET_PAYMENT_INFO_FAIL = 2;
    int ERROR_GET_PAY_CANCEL = 3;
    int ERROR_GET_PAY_CONFIRM = 4;
    int ERROR_GET_PAY_FAIL = 5;

    void onSuccess();

    void onLoadPayApi();

    void onError(int errorCode);
}
