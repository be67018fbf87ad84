/*
 * Reports a login result: an access token on success or an integer error code.
 */
package com.brivatia.pgymanager.listeners;

public interface LoginCallBack {
    void onSuccess(String accessToken);

    void onError(int errorCode);
}
