/*
 * Wraps one PhoneNumberAuthHelper and one page controller in an app-wide shared instance.
 * getPhoneAuthHelper builds the SDK helper once, with a token listener that turns SDK result codes
 * into AuthLoginListener calls. That listener hides loading, and closes the page unless the
 * AuthLoginListener claims the result through isHandled. init must come before openLoginPage and
 * token requests, because it stores the context they use and creates the controller. setListener
 * replaces the listener that all later token results reach.
 */
package quicklogin;

import android.app.Activity;
import android.content.Context;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import app.util.LogUtils;
import com.brivatia.pgymanager.util.CommonNativeHelper;

import loginlistener.AuthLoginListener;
import loginlistener.AuthPageListener;
import loginui.AuthPageController;
import loginui.AuthUiConfig;
import loginutil.AuthTokenHelper;

/**
 * 本类封装了SDK的接口
 */
public class LoginSdkHelper {
    public Context context;
    public AuthLoginListener listener;
    public PhoneNumberAuthHelper authHelper;
    public AuthPageController presenter;

    /**
     * instance is created when SingletonHolder is first initialized, on the first getInstance
     * call.
     */
    public static class SingletonHolder {
        public static LoginSdkHelper instance = new LoginSdkHelper();

        public static LoginSdkHelper getInstance() {
            return instance;
        }
    }

    public static LoginSdkHelper getInstance() {
        return LoginSdkHelper.SingletonHolder.getInstance();
    }

    /**
     * 获取PhoneNumberAuthHelper对象
     */
    public PhoneNumberAuthHelper getPhoneAuthHelper(Context context) {
        // Built only on the first call. Later calls return the same helper and ignore their
        // context, so only the first context reaches PhoneNumberAuthHelper.getInstance.
        if (authHelper == null) {
            authHelper = PhoneNumberAuthHelper.getInstance(context, new TokenResultListener() {

                @Override
                public void onTokenSuccess(String s) {
                    // The code checks are separate ifs, so a warning or retry code is notified and
                    // then still falls into the failure branch below, which hides loading. Any
                    // exception, including one thrown by a listener, also just hides loading.
                    try {
                        final TokenRet ret = TokenRet.fromJson(s);
                        if ("600001".equals(ret.getCode())) {
                            if (listener != null) {
                                listener.onWarning(ret.getCode());
                            }
                        }
                        if ("600013".equals(ret.getCode()) || "600024".equals(ret.getCode())) {
                            if (listener != null) {
                                listener.onRetry();
                            }
                        }
                        // Carrier info is sent before the token. Unless the listener reports
                        // isHandled, the helper closes the page and hides loading itself;
                        // QuickLoginManager's adapter returns true and closes the page in
                        // onTokenReceived.
                        if ("600000".equals(ret.getCode())) {
                            // 获取token成功
                            String carrierInfo = AuthTokenHelper.buildCarrierInfo(authHelper.getCurrentCarrierName(), LoginSdkHelper.this.context);
                            if (listener != null) {
                                listener.onCarrierInfo(carrierInfo);
                                listener.onTokenReceived(ret.getToken());
                            }
                            if (listener == null || !listener.isHandled()) {
                                dismissLoginPage();
                                onLoginFailed();
                            }
                        } else {
                            // 获取token失败
                            onLoginFailed();
                        }
                    } catch (Exception e) {
                        onLoginFailed();
                    }
                }

                @Override
                public void onTokenFailed(String s) {
                    // Loading is hidden before the code is parsed, so it is hidden even when
                    // parsing fails.
                    onLoginFailed();
                    try {
                        TokenRet ret = TokenRet.fromJson(s);
                        if ("700000".equals(ret.getCode())) {
                            //用户点击返回
                            if (listener != null) {
                                listener.onUserCancel();
                            }
                        } else if ("700001".equals(ret.getCode())) {
                            //用户点击切换到其他登录
                            if (listener != null) {
                                listener.onOtherLogin();
                            }
                        } else {
                            // 获取token失败
                            if (listener != null) {
                                listener.onError(ret.getCode());
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logError("parse phone token failure for " + e.getMessage());
                    } finally {
                        // Runs whether parsing failed or not. With a listener that claims
                        // handling, the page stays open for that listener to close.
                        if (listener == null || !listener.isHandled()) {
                            dismissLoginPage();
                        }
                    }
                }
            });
            // The SDK secret, taken from native code, is set once, right after the helper is
            // created.
            authHelper.setAuthSDKInfo(CommonNativeHelper.getQuickLoginPhoneSecret());
        }
        return authHelper;
    }

    public void setListener(AuthLoginListener listener) {
        this.listener = listener;
        // presenter exists only after init, so a setListener call before init skips the
        // environment check.
        if (presenter != null) {
            presenter.checkEnvironment();
        }
    }

    /**
     * Only hides the controller's loading indicator; no listener is notified.
     */
    public void onLoginFailed() {
        if (presenter != null) {
            presenter.hideLoading();
        }
    }

    public LoginSdkHelper() {

    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public void init(Activity context) {
        this.context = context;
        // Each call builds a fresh LoginPageHandler, restarting its checkbox state and ids, but
        // reuses the existing SDK helper.
        presenter = new LoginPageHandler(context, getPhoneAuthHelper(context));
    }

    /**
     * 打开登录界面
     *
     * @param debuggable       是否打开日志
     * @param authUiConfig     授权页面配置
     */
    public void openLoginPage(boolean debuggable, AuthUiConfig authUiConfig, AuthPageListener authPageListener) {
        // Does nothing when init has not run or the config is null.
        if (presenter != null && authUiConfig != null) {
            presenter.startAuth(authUiConfig, authPageListener);
            getPhoneAuthHelper(context).getReporter().setLoggerEnable(debuggable);
        }
    }

    /**
     * 请求token
     */
    public final void requestLoginToken(int timeout) {
        // Uses the context stored by init, which is null before init.
        getPhoneAuthHelper(context).getLoginToken(context, timeout);
    }

    /**
     * 关闭登录界面
     */
    public void dismissLoginPage() {
        AuthPageController controller = presenter;
        if (controller != null) {
            controller.initView();
        }
    }

    /**
     * requestToken and loadLoginToken both end in requestLoginToken with the timeout unchanged.
     */
    public void requestToken(int timeout) {
        loadLoginToken(timeout);
    }

    public final void loadLoginToken(int timeout) {
        requestLoginToken(timeout);
    }
}
