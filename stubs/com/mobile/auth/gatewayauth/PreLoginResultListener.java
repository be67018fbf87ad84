package com.mobile.auth.gatewayauth;

/** Stand-in for the one-tap login SDK (stubs/): result of preparing the login page. */
public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String message);
}
