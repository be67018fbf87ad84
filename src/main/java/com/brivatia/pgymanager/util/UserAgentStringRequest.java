package com.brivatia.pgymanager.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.brivatia.pgymanager.application.PgymanagerApplication;

import java.util.HashMap;
import java.util.Map;

import app.util.DeviceUtil;
import app.util.TokenManager;

/**
 * The older screens' request: a Volley StringRequest sent with the app's user agent and the
 * temporary router auth while a router is open, else the account session.
 */
public class UserAgentStringRequest extends StringRequest {

    public UserAgentStringRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener, Context context) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(Constant.USER_AGENT, DeviceUtil.getAppUserAgent());
        String auth = PgymanagerApplication.getTem_pgymgr_auth();
        if (TextUtils.isEmpty(auth)) {
            auth = TokenManager.getInstance().getAccessToken();
        }
        if (!TextUtils.isEmpty(auth)) {
            headers.put("Authorization", "Bearer " + auth);
        }
        return headers;
    }
}
