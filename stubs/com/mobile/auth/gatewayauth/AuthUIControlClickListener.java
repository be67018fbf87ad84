package com.mobile.auth.gatewayauth;

import android.content.Context;

/** Stand-in for the one-tap login SDK (stubs/): clicks on the page's own controls, by code. */
public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonObj);
}
