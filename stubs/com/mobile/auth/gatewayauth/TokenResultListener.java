package com.mobile.auth.gatewayauth;

/** Stand-in for the one-tap login SDK (stubs/): results as TokenRet JSON. */
public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
