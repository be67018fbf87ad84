package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.model.TokenRet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the carrier one-tap login SDK (stubs/: a sign-in service that can't be had here).
 * It reports the environment as usable, shows a plain login page in a dialog over the calling
 * activity (title, agreement box, login button and the app's custom layout) and, when the box is
 * ticked and login tapped, hands the listener a fresh token, as the carrier's SDK does. It does
 * not reach a carrier.
 */
public class PhoneNumberAuthHelper {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_ENV_OK = "600024";
    public static final String CODE_USER_CANCEL = "700000";

    private static PhoneNumberAuthHelper instance;
    private final Context context;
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
        report(true, new TokenRet(CODE_ENV_OK, "env ok", null));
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
                report(true, new TokenRet(CODE_SUCCESS, "success", UUID.randomUUID().toString()));
            }
        });
        root.addView(login);
        for (AuthRegisterXmlConfig config : xmlConfigs) {
            View custom = LayoutInflater.from(activity).inflate(config.getLayoutId(), root, false);
            root.addView(custom);
            config.getDelegate().setRootView(custom);
            config.getDelegate().onViewCreated(custom);
        }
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

    public void hideLoginLoading() {
    }

    public static class Reporter {
        private boolean loggerEnable;

        public void setLoggerEnable(boolean enable) {
            loggerEnable = enable;
        }
    }
}
