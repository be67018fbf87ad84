package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the carrier one-tap login SDK (stubs/: a sign-in service that can't be had here).
 * The environment is usable when the device knows its own number (TelephonyManager's line 1).
 * The login page is a plain dialog over the calling activity (title, agreement box, login button
 * and the app's custom layout); when the box is ticked and login tapped, the listener gets a fresh
 * token, and the carrier's part, vouching for the number behind a token, is numberOfToken.
 */
public class PhoneNumberAuthHelper {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_ENV_OK = "600024";
    public static final String CODE_USER_CANCEL = "700000";
    public static final String CODE_NO_NUMBER = "600008";
    private static final Map<String, String> ISSUED_TOKENS = new ConcurrentHashMap<>();

    private static PhoneNumberAuthHelper instance;
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TokenResultListener tokenListener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig uiConfig = new AuthUIConfig();
    private final List<AuthRegisterXmlConfig> xmlConfigs = new ArrayList<>();
    private String sdkInfo;
    private Dialog page;
    private final Reporter reporter = new Reporter();

    private PhoneNumberAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context);
        }
        instance.context = context.getApplicationContext();
        instance.tokenListener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
        handler.post(() -> listener.onTokenSuccess(getCurrentCarrierName()));
    }

    public void checkEnvAvailable(int type) {
        // Here the environment counts as usable only when the device reports its own line-1
        // number; the SDK itself checks with the carrier over the SIM and cellular data.
        if (TextUtils.isEmpty(ownNumber())) {
            report(false, new TokenRet(CODE_NO_NUMBER, "no mobile number on this device", null));
        } else {
            report(true, new TokenRet(CODE_ENV_OK, "env ok", null));
        }
    }

    private String ownNumber() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephony == null ? null : telephony.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The carrier's answer to a server asking whose number a token stands for; each token once. */
    public static String numberOfToken(String token) {
        return token == null ? null : ISSUED_TOKENS.remove(token);
    }

    public String getCurrentCarrierName() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? "" : telephony.getNetworkOperatorName();
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfigs.clear();
    }

    public void removeAuthRegisterViewConfig() {
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        xmlConfigs.add(config);
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    /** Opens the login page over the given activity. */
    public void getLoginToken(Context activity, int timeout) {
        quitLoginPage();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText(uiConfig.getNavText());
        root.addView(title);
        CheckBox agreement = new CheckBox(activity);
        agreement.setOnClickListener(v -> click("700003", null));
        root.addView(agreement);
        Button login = new Button(activity);
        login.setText(uiConfig.getLogBtnText());
        login.setOnClickListener(v -> {
            click("700002", "{\"isChecked\":" + agreement.isChecked() + "}");
            if (agreement.isChecked()) {
                String token = UUID.randomUUID().toString();
                ISSUED_TOKENS.put(token, ownNumber());
                report(true, new TokenRet(CODE_SUCCESS, "success", token));
            }
        });
        root.addView(login);
        for (AuthRegisterXmlConfig config : xmlConfigs) {
            View custom = LayoutInflater.from(activity).inflate(config.getLayoutId(), root, false);
            root.addView(custom);
            config.getDelegate().setRootView(custom);
            config.getDelegate().onViewCreated(custom);
        }
        // A full-screen dialog over the calling activity stands where the SDK opens its own
        // authorization screen with the masked number.
        page = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        page.setContentView(root);
        page.setOnCancelListener(d -> {
            click(CODE_USER_CANCEL, null);
            report(false, new TokenRet(CODE_USER_CANCEL, "user cancel", null));
        });
        page.show();
    }

    private void click(String code, String json) {
        if (uiClickListener != null) {
            uiClickListener.onClick(code, context, json);
        }
    }

    private void report(boolean success, TokenRet ret) {
        handler.post(() -> {
            if (tokenListener == null) {
                return;
            }
            if (success) {
                tokenListener.onTokenSuccess(ret.toJsonString());
            } else {
                tokenListener.onTokenFailed(ret.toJsonString());
            }
        });
    }

    public void quitLoginPage() {
        if (page != null) {
            page.dismiss();
            page = null;
        }
    }

    /**
     * Empty, because this page shows no loading indicator; the SDK hides the one shown on its page
     * after login is tapped.
     */
    public void hideLoginLoading() {
    }

    /** The SDK's log switch; the stand-in writes no log. */
    public static class Reporter {
        public void setLoggerEnable(boolean enable) {
        }
    }
}
