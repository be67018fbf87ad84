/*
 * Runs the app's quick-login flow on top of LoginSdkHelper. startLogin closes any earlier page,
 * builds the page style, opens the page, and wires page and token events to one
 * LoginResultCallback. Custom-view clicks and the switch action close the page and report an id. A
 * received token is reported and then the page is closed. A token error reports -1 with the code
 * text, and a retry code requests a new token. accelerateLogin optionally prefetches the page, and
 * release closes the page and drops the callback.
 */
package quicklogin;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;

import com.mobile.auth.gatewayauth.PreLoginResultListener;
import app.util.LogUtils;
import com.zhouyou.http.R;

import loginadapter.AuthLoginAdapter;
import loginlistener.AuthPageListener;
import loginui.AuthUiConfig;
import com.brivatia.pgymanager.util.SPUtils;

/**
 * 一键登录管理类
 */
public class QuickLoginManager {

    public static QuickLoginManager instance;
    public LoginSdkHelper helper;
    public LoginResultCallback callback;

    public static synchronized QuickLoginManager getInstance() {
        if (instance == null) {
            instance = new QuickLoginManager();
        }
        return instance;
    }

    /**
     * Every manager shares the LoginSdkHelper singleton.
     */
    public QuickLoginManager() {
        helper = LoginSdkHelper.getInstance();
    }

    public void accelerateLogin(Context context) {
        // The prefetch runs only when the stored flag is true; with nothing stored, the default
        // false skips it. A prefetch success is ignored and a failure is only logged.
        if (SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, context)) {
            helper.getPhoneAuthHelper(context).accelerateLoginPage(10000, new PreLoginResultListener() {
                @Override
                public void onTokenSuccess(String vendor) {
                }

                @Override
                public void onTokenFailed(String vendor, String message) {
                    LogUtils.logInfoTagged("QuickLoginManager", "accelerate failed: " + vendor + ", " + message);
                }
            });
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        helper.dismissLoginPage();
        callback = null;
    }

    /**
     * 启动登录
     */
    public void startLogin(Activity activity, LoginResultCallback callback) {
        // Releasing first closes a page left from an earlier start and drops the old callback
        // before the new one is stored.
        release();
        this.callback = callback;
        helper.init(activity);
        // Three custom ids are passed. LoginPageHandler treats the second, wechat_icon, as its
        // checkbox-gated view, so that icon's clicks pass only after the checkbox toggle event has
        // set isChecked.
        AuthUiConfig authUiConfig = new AuthUiConfig.Builder()
                .setNavBar("back_header", R.string.quick_login_title, R.color.quick_login_title, Gravity.CENTER)
                .setNavReturnHidden(true)
                .setLogoImage("permission_logo")
                .setLightStatusBar(true)
                .setPageBackground("mobile_quick_login_bg")
                .setNumberStyle(R.color.quick_login_number, 28)
                .setSloganStyle(R.string.quick_login_privacy_before, R.color.quick_login_text, 14)
                .setLoginText("login_btn_bg", R.string.quick_login_button_text, R.color.white, 16)
                .setCustomLayout(R.layout.quick_login_custom, new int[]{R.id.tv_other_login, R.id.wechat_icon, R.id.tv_quick_login_account})
                .setPrivacyStyle(R.string.quick_login_privacy_before, R.color.quick_login_text, R.string.quick_login_privacy_toast)
                .setCheckboxCheckedIcon("policy_checked")
                .setCheckboxUncheckedIcon("policy_uncheck")
                .build();
        // true turns on the SDK reporter's logging.
        helper.openLoginPage(true, authUiConfig, new AuthPageListener() {
            @Override
            public void onViewClicked(int id) {
                helper.dismissLoginPage();
                if (QuickLoginManager.this.callback != null) {
                    QuickLoginManager.this.callback.onButtonClicked(id);
                }
            }

            @Override
            public void onSwitchAccount() {
                helper.dismissLoginPage();
                if (QuickLoginManager.this.callback != null) {
                    // Reported as a tap on tv_quick_login_account, so callers handle the SDK
                    // switch action the same way as that custom view.
                    QuickLoginManager.this.callback.onButtonClicked(R.id.tv_quick_login_account);
                }
            }

            @Override
            public void onCancel() {
                // Cancel only logs; the callback hears nothing and the page is not closed here.
                LogUtils.logInfoTagged("QuickLoginManager", "User canceled login");
            }

        });
        helper.setListener(new AuthLoginAdapter() {
            @Override
            public void onTokenReceived(String token) {
                if (QuickLoginManager.this.callback != null) {
                    QuickLoginManager.this.callback.onTokenSuccess(token);
                }
                helper.dismissLoginPage();
            }

            @Override
            public void onError(String error) {
                if (QuickLoginManager.this.callback != null) {
                    // The SDK result code string arrives as error, and -1 is passed as the numeric
                    // code.
                    QuickLoginManager.this.callback.onLoginFailed(-1, error);
                }
            }

            @Override
            public void onRetry() {
                super.onRetry();
                // Requests a new token with timeout 10000 after LoginSdkHelper reports code 600013
                // or 600024.
                helper.requestToken(10000);
            }

            @Override
            public boolean isHandled() {
                // Returning true stops LoginSdkHelper from closing the page, or hiding loading,
                // after a token success. It also stops the helper from closing the page after a
                // failure. onTokenReceived closes it instead.
                return true;
            }
        });
    }
}
