/*
 * Signs a user in by one of four routes: account and password, mobile number with an SMS code, a
 * one-tap token from QuickLoginManager, or a WeChat authorization code. Every route ends in a
 * UserApi call whose result passes through AuthHelper.saveTokens. A successful login stores the
 * login name and queries the product service info to record whether the user is paid. It then
 * opens MainWebViewActivity unless the intent carries intent_time_out, and finishes. The chosen
 * login mode is saved through SPUtils and restored on create, and an existing auth token skips the
 * screen entirely. Sending an SMS code first passes a captcha dialog, guarded by an 8-second
 * timeout message, and then starts a 60-second resend countdown.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.pgymanager.constants.HttpConstant;
import com.jaeger.library.StatusBarUtil;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.AppHelper;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseActivity;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.bridge.ResultCallback;
import app.dialog.ActionDialog;
import app.dialog.CaptchaDialog;
import app.util.AnalyticsUtils;
import app.util.AuthHelper;
import app.util.ClickUtils;
import com.brivatia.pgymanager.util.SPUtils;
import app.util.DeviceUtil;
import app.util.LogUtils;
import app.util.LoginJson;
import app.util.PermissionPolicy;
import app.util.ResourceUtils;
import app.util.RxUtils;
import app.util.TokenManager;
import app.util.UserApi;
import app.util.WebPackageManager;
import app.util.WechatLoginUtil;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import policy.PolicyDialog;
import com.brivatia.commonui.popup.UserPolicyPermissionPopup;

import quicklogin.LoginResultCallback;
import quicklogin.QuickLoginManager;

import io.reactivex.Observable;
import io.reactivex.Observer;

/**
 * Login screen: account/password, SMS code, one-tap and WeChat login.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "LoginActivity";

    /**
     * The ordinal of each constant is stored under "login_mode", so reordering the constants
     * changes which mode a stored value restores.
     */
    public enum LoginMode {
        ACCOUNT,
        SMS,
        QUICK
    }


    /**
     * View references are assigned in initViews, which onCreate calls before any other method
     * reads them.
     */
    public EditText mAccountEditText;
    public EditText mPasswordEditText;
    public EditText mPhoneNumberEditText;
    public EditText mVerifyCodeEditText;
    public ImageView mTogglePasswordVisibilityImageView;
    public ImageView mSwitchLoginModeImageView;

    public TextView mLoginModeTextView;
    public TextView mAccountLoginHintTextView;

    public TextView mForgetPasswordTextView;
    public TextView mSmsButton;
    public TextView mRegisterButton;

    public CheckBox mAgreeCheckBox;

    // Containers of the phone and the account input groups
    public View mPhoneLayout;
    public View mAccountLayout;


    /**
     * Holds the text read by loginWithAccount, or the name loaded by restoreLoginState.
     * mPasswordString is later handed to saveLoginInfo when a login succeeds.
     */
    public String mAccountString;
    public String mPasswordString;

    /**
     * Toggled by the eye icon. When false, the password field masks its text.
     */
    public boolean mIsPwdVisible;
    /**
     * Token delivered by the captcha dialog's onResult and sent along with the SMS-code request in
     * verifySmsCode.
     */
    public String mCaptchaTokenString;

    /**
     * There is one disposable per request kind. Each is disposed before a new request of the same
     * kind and again in onDestroy, so a repeated tap cancels the earlier call.
     */
    public Disposable mLoginDisposable;
    public Disposable mCodeLoginDisposable;

    public Disposable mPhoneLoginDisposable;

    /**
     * Set in the countdown observer's onSubscribe, and disposed and nulled by cancelCountdown.
     */
    public Disposable mCountdownDisposable;
    /**
     * With take(61), the button counts 60, 59 … 0 before onComplete runs.
     */
    public int mCountdownSeconds = 60;
    /**
     * Last WeChat code, set only in loginWithWeChat's onSuccess. It is passed to
     * WeChatBindMobileActivity when login returns ACCEPTED.
     */
    public String mWechatcode;

    /**
     * onActivityResult acts only when this request code and RESULT_CODE_REGISTER_OK both match and
     * both extras below are non-empty.
     */
    private static final int REQUEST_CODE_REGISTER = 10;
    static final int RESULT_CODE_REGISTER_OK = 11;
    static final String REGISTER_ACCOUNT = "REGISTER_ACCOUNT";
    static final String REGISTER_PASSWORD = "REGISTER_PASSWORD";

    /**
     * what-value of the captcha timeout message. Each captcha listener callback removes it so it
     * cannot fire late.
     */
    private static final int UPDATE_VERIFY_SMS_IMAGE_CODE_MSG = 12;
    public LoginMode mCurrentLoginMode = LoginMode.ACCOUNT;
    private static final long BACK_PRESS_INTERVAL = 2000L;
    /**
     * Starting at 0 makes the first back press always show the tip, because the current time minus
     * 0 exceeds 2000.
     */
    public long mLastBackPressTime = 0L;
    /**
     * Created on the first sendSmsCode call and reloaded on later calls instead of being rebuilt.
     */
    public CaptchaDialog captchaDialog;
    /**
     * Set only when the policy has not yet been accepted; showPolicyDialog depends on both this
     * field and policyView.
     */
    public UserPolicyPermissionPopup policyDialog;
    public View policyView;


    /**
     * Runs after every successful login. The success and error handlers both open the main page,
     * so this query's outcome only decides the stored is_paid_user flag.
     */
    public final void queryServiceInfo() {
        UserApi.getProductServiceInfo()
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onServiceInfoLoaded, this::onServiceInfoError);
    }

    /**
     * Shared by password login (type "password", json null) and external logins (type "external"
     * with parameters in json). saveTokens is mapped in before the transformer, so tokens are
     * stored before onLoginSuccess sees the result.
     */
    public final void requestLogin(String type, String username, String password, JSONObject json) {
        showLoading();
        LogUtils.logErrorTagged(TAG, "request login start >>>>");
        // Drops any login still in flight, so only the latest attempt can call back.
        RxUtils.disposeAll(mLoginDisposable);
        mLoginDisposable = UserApi.authorizeLogin(type, username, password, json, LoginActivity.this)
                .map(AuthHelper::saveTokens)
                .compose(RxUtils.flowableTransformer())
                .subscribe(s -> onLoginSuccess(type, username, s), this::onLoginError);
    }

    /**
     * An empty token returns at once without showing loading. Otherwise it builds
     * {"type":"oauth","oauth-token":token} and logs in as "external".
     */
    public final void loginWithOauthToken(String oauthToken) {
        if (TextUtils.isEmpty(oauthToken)) return;
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("type", "oauth");
        params.put("oauth-token", oauthToken);
        requestLogin("external", null, null, LoginJson.mapToJson(params));
    }

    /**
     * Same path as the one-tap login, with {"type":"wechat","code":code}.
     */
    public final void loginWithWechatCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        showLoading();
        Map<String, Object> params = new HashMap<>();
        params.put("type", "wechat");
        params.put("code", code);
        requestLogin("external", null, null, LoginJson.mapToJson(params));
    }

    /**
     * Checks the network and the phone number, then shows or reloads the captcha. The SMS request
     * itself is sent only from verifyListener.onResult once the captcha passes.
     */
    public final void sendSmsCode() {
        if (!isNetworkAvailable()) {
            return;
        }
        String phoneNumber = mPhoneNumberEditText.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            showToast(R.string.toast_need_phone);
            return;
        }
        if (!DeviceUtil.isPhoneNumber(mPhoneNumberEditText)) {
            showToast(R.string.toast_invalid_phone);
            return;
        }

        // The first call creates the dialog with verifyListener. Later calls reload the existing
        // instance.
        if (captchaDialog == null) {
            captchaDialog = new CaptchaDialog(this, verifyListener);
        } else {
            captchaDialog.reload();
        }
        // The button stays disabled until a captcha callback, the countdown or the timeout message
        // restores it.
        mSmsButton.setEnabled(false);
        mSmsButton.setText(R.string.login_code_loading);
        // Restores the button if the captcha gives no answer in time
        timeoutHandler.sendEmptyMessageDelayed(UPDATE_VERIFY_SMS_IMAGE_CODE_MSG, 8000L);

    }

    /**
     * Requests a login SMS for the entered number, with the scene "pgy-code-api-login" and the
     * captcha token. Success only shows a toast, because the caller has already started the
     * countdown.
     */
    public final void verifySmsCode() {
        String phoneNumber = mPhoneNumberEditText.getText().toString();
        RxUtils.disposeAll(mCodeLoginDisposable);
        mCodeLoginDisposable = UserApi.sendPlanSeccode(phoneNumber, "pgy-code-api-login", mCaptchaTokenString)
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onSmsCodeVerified, this::onSmsCodeError);
    }

    /**
     * Same flow as requestLogin: tokens are saved in map before onMobileLoginSuccess runs, and any
     * earlier mobile login is disposed first.
     */
    public final void requestMobileLogin(final String phoneNumber, final String smscode) {
        showLoading();
        RxUtils.disposeAll(mPhoneLoginDisposable);
        mPhoneLoginDisposable = UserApi.loginMobileSms(phoneNumber, smscode)
                .map(AuthHelper::saveTokens)
                .compose(RxUtils.flowableTransformer())
                .subscribe(s -> onMobileLoginSuccess(phoneNumber, s), this::onMobileLoginError);
    }

    /**
     * Registered in restoreLoginState and unregistered in onDestroy. Any String posted to the
     * default bus while this screen lives is treated as a WeChat code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wechatLogin(String code) {
        loginWithWechatCode(code);
    }

    /**
     * initViews must run before restoreLoginState, which writes into the edit texts and may call
     * updateModeViews. checkPolicyPermission still runs even when restoreLoginState has already
     * called finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarUtil.setLightMode(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        initViews();
        restoreLoginState();
        checkPolicyPermission();
    }

    /**
     * Looks up the views and routes their clicks to onClick, except the login button, which goes
     * through ClickUtils.
     */
    public final void initViews() {
        mAccountEditText = findViewById(R.id.et_account);
        mPasswordEditText = findViewById(R.id.et_password);
        mPhoneNumberEditText = findViewById(R.id.et_phone_nunmber);
        mVerifyCodeEditText = findViewById(R.id.et_code);

        mTogglePasswordVisibilityImageView = findViewById(R.id.iv_password);
        mSwitchLoginModeImageView = findViewById(R.id.sv_login_change);

        mForgetPasswordTextView = findViewById(R.id.tv_forget_password);
        mSmsButton = findViewById(R.id.tv_verify_code);
        mRegisterButton = findViewById(R.id.tv_register);
        mLoginModeTextView = findViewById(R.id.tv_login_mode_label);
        mAccountLoginHintTextView = findViewById(R.id.tv_account_login_sub_hint);

        mPhoneLayout = findViewById(R.id.ll_phone);
        mAccountLayout = findViewById(R.id.ll_account);
        Button mLoginButton = findViewById(R.id.btn_login);
        mLoginButton.setText(R.string.main_login);

        FrameLayout accountFrameLayout = findViewById(R.id.FrameLayout_account_icon);
        FrameLayout passwordFrameLayout = findViewById(R.id.FrameLayout_password_icon);
        FrameLayout passwordEyeContainer = findViewById(R.id.fl_password_visible);

        // loadingDialog comes from BaseActivity. Its message is swapped for one-tap login and
        // restored by resetLoadingState.
        loadingDialog.setMessage(R.string.login_loading);
        loadingDialog.setListener(this);
        mTogglePasswordVisibilityImageView.setOnClickListener(this);
        passwordEyeContainer.setOnClickListener(this);
        accountFrameLayout.setOnClickListener(this);
        passwordFrameLayout.setOnClickListener(this);
        mForgetPasswordTextView.setOnClickListener(this);
        mSmsButton.setOnClickListener(this);
        mSwitchLoginModeImageView.setOnClickListener(this);
        mAgreeCheckBox = findViewById(R.id.cb_agree);

        mRegisterButton.setOnClickListener(this);
        findViewById(R.id.ll_navigation_wechat).setOnClickListener(this);
        findViewById(R.id.tv_user_protocal).setOnClickListener(this);
        findViewById(R.id.tv_phone_aggrement).setOnClickListener(this);

        // The login button goes to handleLoginClick through ClickUtils instead of onClick.
        ClickUtils.setOnClickListener(this::handleLoginClick, mLoginButton);
    }

    private void handleLoginClick(View v) {
        if (v.getId() == R.id.btn_login) {
            performLogin();
        }
    }

    /**
     * Shows the policy popup only while "REQUEST_POLICY_PERMISSION" is false. Agreeing stores true
     * and runs the app's init. Declining opens a confirmation, and confirming it calls
     * onPolicyDeclined. Link taps open the policy pages when the network is up.
     */
    public final void checkPolicyPermission() {
        boolean requestPermission = SPUtils.getBoolean(
                "REQUEST_POLICY_PERMISSION", false, this);
        LogUtils.logErrorTagged(TAG, "isrequestpermission is " + requestPermission);
        if (requestPermission) return;
        policyView = findViewById(android.R.id.content);
        policyDialog = new UserPolicyPermissionPopup(this);
        policyDialog.setOnUserPolicyListener(new UserPolicyPermissionPopup.UserPolicyListener() {
            @Override
            public void onAgreePolicy() {

                // Stored before AppHelper.startInit, so later launches skip the popup even if init
                // is slow.
                SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, LoginActivity.this);
                AppHelper.startInit(LoginActivity.this.getApplication());

                // A second dialog is shown only when PermissionPolicy asks for it, anchored on the
                // same content view.
                if (PermissionPolicy.shouldRequest()) {
                    PolicyDialog editSecretItemDialog = new PolicyDialog(LoginActivity.this);
                    editSecretItemDialog.show(policyView);
                }
            }

            @Override
            public void onCancelPolicy() {
                // The disagree button leads to onPolicyDeclined. The agree button only closes this
                // alert.
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.title_hint)
                        .setMessage(R.string.policy_dialog_disagree_hint)
                        .setNegativeButton(R.string.policy_dialog_disagree_btn,
                                (d, i) -> onPolicyDeclined())
                        .setPositiveButton(R.string.policy_dialog_agree_btn,
                                (d, i) -> d.cancel())
                        .show();
            }

            @Override
            public void openPolicyUrl(boolean isServicePolicy) {
                // The pages load from the network, so an offline tap only shows a hint.
                if (!isNetworkAvailable()) {
                    showToast(R.string.policy_dialog_online_hint);
                    return;
                }
                Intent intent = new Intent(LoginActivity.this, OtherWebViewActivity.class);
                String url;
                if (isServicePolicy) {
                    url = "https://url.example/WZZHbq";
                } else {
                    url = "https://url.example/dIXJJr";
                }
                intent.putExtra("other_url", url);
                LoginActivity.this.startActivity(intent);
            }
        });

        // Shown once the content view is attached
        policyView.post(() -> {
            showPolicyDialog();
        });
    }

    /**
     * Declining the policy closes the app, as the same choice does on the main page.
     */
    public final void onPolicyDeclined() {
        clearAppState();
    }

    /**
     * Needs policyDialog and policyView, which checkPolicyPermission sets on first launch.
     */
    public final void showPolicyDialog() {
        policyDialog.show(policyView);
    }

    /**
     * Handles a click on the login button.
     */
    public final void performLogin() {
        // Without agreement, a confirm dialog appears. Confirming ticks the box and calls
        // performLogin again, which now passes this check. Cancelling does nothing.
        if (!mAgreeCheckBox.isChecked()) {
            ActionDialog loginDialog = new ActionDialog(this);
            loginDialog.setListener(new ActionDialog.ActionListener() {
                @Override
                public void onConfirm(ActionDialog actionDialog) {
                    mAgreeCheckBox.setChecked(true);
                    performLogin();
                }

                @Override
                public void onCancel(ActionDialog actionDialog) {
                }
            });
            loginDialog.show();
            return;
        }

        // Only ACCOUNT goes to the account login, so both SMS and QUICK modes log in with phone
        // and code here.
        if (mCurrentLoginMode == LoginMode.ACCOUNT) {
            loginWithAccount();
        } else {
            loginWithMobile();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; the login button is absent because its clicks go to
        // handleLoginClick.
        int id = view.getId();
        if (id == R.id.fl_password_visible) {
            // Forwards to the icon so the container and the icon share one toggle.
            mTogglePasswordVisibilityImageView.callOnClick();
        } else if (id == R.id.iv_password) {
            mIsPwdVisible = !mIsPwdVisible;
            if (mIsPwdVisible) {
                mTogglePasswordVisibilityImageView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_eys));
                // The visible-password variant shows the characters. Resetting the input type
                // moves the caret, so it is put back at the end.
                mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                Editable mSpannableStringBuilder = mPasswordEditText.getText();
                Selection.setSelection(mSpannableStringBuilder, mSpannableStringBuilder.length());

            } else {
                mTogglePasswordVisibilityImageView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_eye));
                // Class text plus the password variation masks the characters again.
                mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Editable mSpannableStringBuilder = mPasswordEditText.getText();
                Selection.setSelection(mSpannableStringBuilder, mSpannableStringBuilder.length());
            }

        } else if (id == R.id.FrameLayout_account_icon) {
            mAccountEditText.requestFocus();
        } else if (id == R.id.FrameLayout_password_icon) {
            mPasswordEditText.requestFocus();
        } else if (id == R.id.tv_forget_password) {

            AnalyticsUtils.trackEvent("login_forget_pwd", LoginActivity.this);
            Intent intent = new Intent(LoginActivity.this, OtherWebViewActivity.class);
            intent.putExtra("other_url", "https://url.example/qqqWdc");
            startActivity(intent);

        } else if (id == R.id.tv_register) {
            AnalyticsUtils.trackEvent("to_register", LoginActivity.this);
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivityForResult(intent, REQUEST_CODE_REGISTER);
            overridePendingTransition(R.anim.right_in, 0);

        } else if (id == R.id.sv_login_change) {
            LogUtils.logErrorTagged(TAG, "currentmode is " + mCurrentLoginMode);
            // From ACCOUNT, this tries one-tap with isAccountLogin false, so a failure lands in
            // SMS mode. From SMS or QUICK, it returns to the account form.
            if (mCurrentLoginMode == LoginMode.ACCOUNT) {
                showQuickLogin(false);
            } else {
                setLoginMode(LoginMode.ACCOUNT);
                updateModeViews();
            }

        } else if (id == R.id.tv_verify_code) {
            sendSmsCode();

        } else if (id == R.id.ll_navigation_wechat) {
            // Unlike the login button, WeChat login shows only a toast when the box is unticked,
            // with no confirm dialog.
            if (!mAgreeCheckBox.isChecked()) {
                showToast(R.string.agree_toast);
                return;
            }
            loginWithWeChat();

        } else if (id == R.id.tv_user_protocal) {
            Intent intent = new Intent(LoginActivity.this, OtherWebViewActivity.class);
            intent.putExtra("other_url", "https://url.example/WZZHbq");
            startActivity(intent);
        } else if (id == R.id.tv_phone_aggrement) {
            Intent intent = new Intent(LoginActivity.this, OtherWebViewActivity.class);
            intent.putExtra("other_url", "https://url.example/dIXJJr");
            startActivity(intent);

        }
    }

    /**
     * Undoes the bus registration from restoreLoginState and cancels pending requests and the
     * countdown. Clearing the handler keeps the 8-second timeout from touching the button after
     * destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        RxUtils.disposeAll(mLoginDisposable);
        RxUtils.disposeAll(mCodeLoginDisposable);
        RxUtils.disposeAll(mPhoneLoginDisposable);
        cancelCountdown();

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Hides any loading dialog when another screen covers this one, such as the one-tap or WeChat
     * page, and restores the default loading message.
     */
    @Override
    public void onPause() {
        super.onPause();
        resetLoadingState();
    }

    public final void resetLoadingState() {
        dismissLoading();
        loadingDialog.setMessage(R.string.login_loading);
    }

    /**
     * A non-zero typeid marks a paid user. For example, {"typeid":2} stores true, while a missing
     * typeid stores false. A parse failure stores nothing. Navigation happens in every case.
     */
    private void onServiceInfoLoaded(String s) throws Exception {
        try {
            JSONObject obj = new JSONObject(s);
            boolean paid = obj.optInt("typeid", 0) != 0;
            SPUtils.putBoolean("is_paid_user", paid, this);
        } catch (Exception e) {
            LogUtils.logErrorTagged(TAG, "parse service info error: " + e.getMessage());
        }
        PgymanagerApplication.mainPageOpened = true;
        PgymanagerApplication.isRunning = true;
        // With intent_time_out set to true, no main page is started and this screen only finishes.
        if (getIntent() == null || !getIntent().getBooleanExtra("intent_time_out", false)) {
            Intent intent = new Intent(LoginActivity.this, MainWebViewActivity.class);
            intent.putExtra("MAIN_URL", WebPackageManager.getWebIndexUrl(this));
            startActivity(intent);
        }
        exitWithAnimation();
    }

    /**
     * Same navigation as the success handler, without touching is_paid_user.
     */
    private void onServiceInfoError(Throwable throwable) throws Exception {
        LogUtils.logErrorTagged(TAG, "queryServiceInfo error: " + throwable.getMessage());
        PgymanagerApplication.mainPageOpened = true;
        PgymanagerApplication.isRunning = true;
        if (getIntent() == null || !getIntent().getBooleanExtra("intent_time_out", false)) {
            Intent intent = new Intent(LoginActivity.this, MainWebViewActivity.class);
            intent.putExtra("MAIN_URL", WebPackageManager.getWebIndexUrl(this));
            startActivity(intent);
        }
        exitWithAnimation();
    }

    /**
     * mPasswordString is read only in loginWithAccount, so for external logins it holds whatever
     * the last account attempt read.
     */
    private void onLoginSuccess(String type, String username, Boolean s) throws Exception {
        dismissLoading();
        AnalyticsUtils.trackEvent("login_success", LoginActivity.this);
        saveLoginInfo(type, username, mPasswordString);
        queryServiceInfo();
    }

    /**
     * ACCEPTED opens the mobile-binding screen and REQUEST_MANY shows a rate toast. Any other code
     * reads the "error" key from the error body. For example, {"error":"user/not_exists"} shows
     * the account-not-exist text, and an unlisted key is appended to the unknown-error text.
     */
    private void onLoginError(Throwable throwable) throws Exception {
        if (throwable instanceof ApiException) {
            LogUtils.logInfoTagged(TAG, "code :" + ((ApiException) throwable).getErrorCode()
                    + " error msg :" + ((ApiException) throwable).getErrorMsg());
            int errorCode = ((ApiException) throwable).getErrorCode();
            if (errorCode == HttpConstant.ACCEPTED) {
                // The WeChat account still has to be bound to a mobile number
                Intent intent = new Intent();
                // mWechatcode is set only in loginWithWeChat's onSuccess.
                intent.putExtra("wechatCode", mWechatcode);
                intent.setClass(this, WeChatBindMobileActivity.class);
                startActivity(intent);
            } else if (errorCode == HttpConstant.REQUEST_MANY) {
                showToast(R.string.login_error_too_mantay);
            } else {
                // Stays empty if the body cannot be parsed, which leads to the plain unknown-error
                // toast.
                String errorKey = "";
                try {
                    errorKey = LoginJson.getJsonString(((ApiException) throwable).getErrorMsg(), "error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(errorKey)) {
                    if ("user/wrong_password".equals(errorKey)) {
                        showToast(R.string.login_error_password_wrong);
                    } else if ("user/not_exists".equals(errorKey)) {
                        showToast(R.string.login_error_account_not_exist);
                    } else if ("user/high_risk".equals(errorKey)) {
                        showToast(R.string.login_error_high_risk);
                    } else if ("api/request_frequent".equals(errorKey)) {
                        showToast(R.string.login_error_too_mantay);
                    } else {
                        showToast(getString(R.string.login_error_unknown) + " " + errorKey);
                    }
                } else {
                    showToast(R.string.login_error_unknown);
                }
            }
        } else {
            showToast(R.string.login_error_unknown);
        }
        // Loading is dismissed after every branch, including the binding-screen launch.
        dismissLoading();
    }

    private void onSmsCodeVerified(String s) throws Exception {
        showToast(R.string.login_code_send_success);
    }

    /**
     * Stops the countdown and re-enables the button first, so the user can request a code again.
     * Then it maps the "error" key, for example "shield/frequent_requests" to the too-quick toast.
     */
    private void onSmsCodeError(Throwable throwable) throws Exception {
        cancelLoginAndReset();
        if (throwable instanceof ApiException) {
            String errorKey = "";
            try {
                errorKey = LoginJson.getJsonString(((ApiException) throwable).getErrorMsg(), "error");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(errorKey)) {
                if ("shield/frequent_requests".equals(errorKey)) {
                    showToast(R.string.login_code_send_too_quick);
                } else {
                    showToast(getString(R.string.login_code_send_fail) + " " + errorKey);
                }
            } else {
                showToast(R.string.login_code_send_fail);
            }
        } else {
            showToast(R.string.login_code_send_fail);
        }
    }

    /**
     * Saved with type "mobile", so the phone number becomes account_usr. restoreLoginState puts it
     * into the phone field when the stored mode is SMS.
     */
    private void onMobileLoginSuccess(String username, Boolean s) throws Exception {
        dismissLoading();
        AnalyticsUtils.trackEvent("login_success", LoginActivity.this);
        saveLoginInfo("mobile", username, null);
        queryServiceInfo();
    }

    /**
     * Non-API failures, such as network errors, get the generic message. API errors are decoded by
     * handleMobileLoginError.
     */
    private void onMobileLoginError(Throwable throwable) throws Exception {
        dismissLoading();
        if (throwable instanceof ApiException) {
            handleMobileLoginError(((ApiException) throwable).getErrorCode(), ((ApiException) throwable).getErrorMsg());
        } else {
            showToast(R.string.login_error_unknown);
        }
    }

    /**
     * The transition is overridden after finish so this screen leaves with the left_out animation.
     */
    public final void exitWithAnimation() {
        finish();
        overridePendingTransition(0, R.anim.left_out);
    }

    /**
     * Stores the login name after a successful login and removes any stored password.
     *
     * @param type     login type: "external", "password" or "mobile"
     * @param username account name or mobile number
     * @param passwd   not stored
     */
    public final void saveLoginInfo(String type, String username, String passwd) {
        // Any leftover stored password is removed on every successful login.
        if (!TextUtils.isEmpty(SPUtils.getString("account_password", "", this))) {
            SPUtils.remove("account_password", this);
        }
        // External logins clear the stored name, so the next launch shows empty fields. Other type
        // values leave it untouched.
        if (TextUtils.equals("external", type)) {
            SPUtils.remove("account_usr", LoginActivity.this);
        } else if (TextUtils.equals("password", type)) {
            SPUtils.putString("account_usr", username, LoginActivity.this);
        } else if (TextUtils.equals("mobile", type)) {
            SPUtils.putString("account_usr", username, LoginActivity.this);
        }
    }

    /**
     * A second press within the interval leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // Presses at 10000 and 11500 ms give a difference of 1500, which is within 2000, so the
        // second press exits. A press at 13000 instead gives 3000 and only shows the tip again.
        if (System.currentTimeMillis() - mLastBackPressTime > BACK_PRESS_INTERVAL) {
            showToast(R.string.back_button_tip);
            mLastBackPressTime = System.currentTimeMillis();
        } else {
            exitWithAnimation();
        }
    }

    /**
     * Reads both fields before validating, so mPasswordString holds this attempt even when a check
     * fails.
     */
    public final void loginWithAccount() {
        mAccountString = mAccountEditText.getText().toString();
        mPasswordString = mPasswordEditText.getText().toString();

        // This check matters for onActivityResult, which ticks the box before calling here.
        if (!mAgreeCheckBox.isChecked()) {
            showToast(R.string.agree_toast);
            return;
        }

        if (TextUtils.isEmpty(mAccountString)) {
            showToast(R.string.login_need_username);
            return;
        }
        if (TextUtils.isEmpty(mPasswordString)) {
            showToast(R.string.login_need_password);
            return;
        }

        requestLogin("password", mAccountString, mPasswordString, null);
    }

    /**
     * interval(0, 1s) emits 0, 1, 2 …; take(61) keeps 61 values; map turns them into 60 down to 0.
     * Any running countdown is cancelled first so two timers never write to the button.
     */
    public final void startCountdown() {
        cancelCountdown();
        mSmsButton.setEnabled(false);
        mSmsButton.setTextColor(ResourceUtils.getColor(R.color.gray_text));

        Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(mCountdownSeconds + 1)
                .map(val -> (long) mCountdownSeconds - val)
                .compose(RxUtils.observableTransformer())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mCountdownDisposable = disposable;
                    }

                    @Override
                    public void onNext(Long val) {

                        // Each tick shows the remaining seconds followed by the resend tip, for
                        // example "42" plus the tip text.
                        if (mSmsButton != null) {
                            mSmsButton.setText(MessageFormat.format("{0}{1}", val, getString(R.string.login_resend_code_tip)));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        resetSendCodeButton();
                    }

                    // resetSendCodeButton sets the send tip, which is then replaced by the resend
                    // text.
                    @Override
                    public void onComplete() {
                        resetSendCodeButton();
                        if (mSmsButton != null) {
                            mSmsButton.setText(R.string.login_resend_code);
                        }
                    }
                });
    }

    /**
     * Restores the enabled state, default text and blue color, undoing sendSmsCode and
     * startCountdown.
     */
    public final void resetSendCodeButton() {
        mSmsButton.setEnabled(true);
        mSmsButton.setText(R.string.login_send_code_tip);
        mSmsButton.setTextColor(ResourceUtils.getColor(R.color.comment_main_blue));
    }

    /**
     * Persists the ordinal, for example SMS is stored as 1, which restoreLoginState reads on the
     * next launch.
     */
    public final void setLoginMode(LoginMode mode) {
        mCurrentLoginMode = mode;
        SPUtils.putInt("login_mode", mode.ordinal(), this);
    }

    public final void cancelLoginAndReset() {
        cancelCountdown();
        resetSendCodeButton();
    }

    /**
     * Disposes only a live subscription. An already disposed one is left in the field.
     */
    public final void cancelCountdown() {
        if (mCountdownDisposable != null && !mCountdownDisposable.isDisposed()) {
            mCountdownDisposable.dispose();
            mCountdownDisposable = null;
        }
    }

    /**
     * Checks agreement, phone and code for emptiness only. The phone format is checked in
     * sendSmsCode, not here.
     */
    public final void loginWithMobile() {
        if (!mAgreeCheckBox.isChecked()) {
            showToast(R.string.agree_toast);
            return;
        }
        final String phoneNumber = mPhoneNumberEditText.getText().toString();
        final String smsCode = mVerifyCodeEditText.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            showToast(R.string.toast_need_phone);
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            showToast(R.string.toast_need_code);
            return;
        }
        requestMobileLogin(phoneNumber, smsCode);
    }

    /**
     * Shows the phone group only in SMS mode and hides register and forgot-password there. QUICK
     * uses the same views as ACCOUNT.
     */
    public final void updateModeViews() {
        if (mCurrentLoginMode == LoginMode.ACCOUNT) {
            mAccountLayout.setVisibility(View.VISIBLE);
            mPhoneLayout.setVisibility(View.GONE);
            mSwitchLoginModeImageView.setImageResource(R.drawable.ic_cellphone);
            mLoginModeTextView.setText(R.string.login_main_title);
            mAccountLoginHintTextView.setText(R.string.login_mode_sms_tip);
            mRegisterButton.setVisibility(View.VISIBLE);
            mForgetPasswordTextView.setVisibility(View.VISIBLE);
        } else if (mCurrentLoginMode == LoginMode.SMS) {
            mAccountLayout.setVisibility(View.GONE);
            mPhoneLayout.setVisibility(View.VISIBLE);
            mSwitchLoginModeImageView.setImageResource(R.drawable.ic_contact_account);
            mLoginModeTextView.setText(R.string.login_mode_sms_title);
            mAccountLoginHintTextView.setText(R.string.login_mode_sms_subtitle);
            mRegisterButton.setVisibility(View.GONE);
            mForgetPasswordTextView.setVisibility(View.GONE);
        } else if (mCurrentLoginMode == LoginMode.QUICK) {
            // One-tap mode falls back to the account layout
            mAccountLayout.setVisibility(View.VISIBLE);
            mPhoneLayout.setVisibility(View.GONE);
            mSwitchLoginModeImageView.setImageResource(R.drawable.ic_cellphone);
            mLoginModeTextView.setText(R.string.login_main_title);
            mAccountLoginHintTextView.setText(R.string.login_mode_sms_tip);
            mRegisterButton.setVisibility(View.VISIBLE);
            mForgetPasswordTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isAccountLogin picks the fallback mode on failure: true gives ACCOUNT and false gives SMS. A
     * token success stores QUICK, so the next launch tries one-tap again.
     */
    public final void showQuickLogin(final boolean isAccountLogin) {
        loadingDialog.setMessage(R.string.quick_login_loading);
        showLoading();
        QuickLoginManager.getInstance().startLogin(this, new LoginResultCallback() {

            @Override
            public void onTokenSuccess(String oauthToken) {
                // Stored before the login request, so the mode persists even if that request
                // fails.
                setLoginMode(LoginMode.QUICK);
                loginWithOauthToken(oauthToken);
            }

            @Override
            public void onLoginFailed(int stage, String error) {
                LogUtils.logErrorTagged(TAG, "ontoken failed for" + error);
                resetLoadingState();
                if (isAccountLogin) {
                    setLoginMode(LoginMode.ACCOUNT);
                } else {
                    setLoginMode(LoginMode.SMS);
                }
                updateModeViews();
            }

            @Override
            public void onButtonClicked(int buttonId) {
                // Buttons on the one-tap page switch the mode. The WeChat icon also starts WeChat
                // login and returns without refreshing the views. Unknown ids only refresh the
                // views.
                if (buttonId == R.id.tv_other_login) {
                    setLoginMode(LoginMode.SMS);

                } else if (buttonId == R.id.tv_quick_login_account) {
                    setLoginMode(LoginMode.ACCOUNT);

                } else if (buttonId == R.id.wechat_icon) {
                    setLoginMode(LoginMode.ACCOUNT);
                    loginWithWeChat();
                    return;
                }
                updateModeViews();
            }
        });

    }

    /**
     * Decodes the "error" key, and for two keys the "message" key as well. For example, error
     * "user/code_verify_fail" with message "shield/verify_code_error" shows the wrong-code toast.
     * Unlisted keys are appended to the unknown-error text.
     */
    public final void handleMobileLoginError(int errorCode, String errorMsg) {
        String errorKey = "";
        try {
            errorKey = LoginJson.getJsonString(errorMsg, "error");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(errorKey)) {
            if ("verify/invalid_code".equals(errorKey)) {
                showToast(R.string.login_code_invalid);
            } else if ("user/high_risk".equals(errorKey)) {
                showToast(R.string.login_error_high_risk);
            } else if ("user/code_verify_fail".equals(errorKey)) {
                String detail = LoginJson.getJsonString(errorMsg, "message");
                if ("shield/verify_empty_code".equals(detail)) {
                    showToast(R.string.login_code_need);
                } else if ("shield/verify_code_error".equals(detail)) {
                    showToast(R.string.login_code_wrong);
                } else {
                    showToast(R.string.login_code_verify_fail);
                }
            } else if ("parameter/invalid".equals(errorKey)) {
                String detail = LoginJson.getJsonString(errorMsg, "message");
                if ("Invalid mobile login parameters.".equals(detail)) {
                    showToast(R.string.login_mobile_param_invalid);
                } else {
                    showToast(R.string.login_error_unknown);
                }
            } else {
                showToast(getString(R.string.login_error_unknown) + " " + errorKey);
            }
        } else {
            showToast(R.string.login_error_unknown);
        }
    }

    /**
     * Registers this activity on the default EventBus, which onDestroy undoes. A stored mode index
     * outside 0 to 2 keeps the ACCOUNT default, while a stored 2, for example, restores QUICK.
     */
    public final void restoreLoginState() {
        EventBus.getDefault().register(this);
        mAccountString = SPUtils.getString("account_usr", "", this);
        int index = SPUtils.getInt("login_mode", LoginMode.ACCOUNT.ordinal(), this);
        if (index >= 0 && index < LoginMode.values().length) {
            mCurrentLoginMode = LoginMode.values()[index];
        }
        // The saved name fills the phone field in SMS mode and the account field in ACCOUNT mode.
        // QUICK fills neither.
        if (mCurrentLoginMode == LoginMode.SMS) {
            mPhoneNumberEditText.setText(TextUtils.isEmpty(mAccountString) ? "" : mAccountString);
        } else if (mCurrentLoginMode == LoginMode.ACCOUNT) {
            mAccountEditText.setText(TextUtils.isEmpty(mAccountString) ? "" : mAccountString);
        }

        // A stored auth token skips login, unless the intent marks a time-out, in which case the
        // form stays.
        if (!TextUtils.isEmpty(TokenManager.getInstance().getLocalAuthToken())
                && (getIntent() == null || !getIntent().getBooleanExtra("intent_time_out", false))) {

            // Already logged in: go straight to the main page
            Intent intent = new Intent(LoginActivity.this, MainWebViewActivity.class);
            intent.putExtra("MAIN_URL", WebPackageManager.getWebIndexUrl(this));
            startActivity(intent);
            finish();

        } else {
            // A restored QUICK mode retries one-tap with isAccountLogin true, so a failure falls
            // back to the account form.
            if (mCurrentLoginMode == LoginMode.QUICK) {
                showQuickLogin(true);
            } else {
                updateModeViews();
            }
        }

    }

    /**
     * After registration, it fills in the new credentials, ticks the agreement box and logs in at
     * once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_CODE_REGISTER_OK && data != null) {
            String account = data.getStringExtra(REGISTER_ACCOUNT);
            String password = data.getStringExtra(REGISTER_PASSWORD);
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                mAccountEditText.setText(account);
                mPasswordEditText.setText(password);
                mAgreeCheckBox.setChecked(true);
                loginWithAccount();
            }
        }
    }

    /**
     * Only cancel (-2) and denial (-4) show a toast; other error codes are ignored. On success,
     * the code is kept for a possible binding step and then used to log in.
     */
    public final void loginWithWeChat() {
        WechatLoginUtil.loginWechat(this, new ResultCallback() {
            @Override
            public void onError(int errorCode) {
                switch (errorCode) {
                    case -2: // cancelled by the user
                        showToast(R.string.error_wechat_cancel);
                        break;
                    case -4: // authorization denied
                        showToast(R.string.tost_wechat_auth_deny);
                        break;
                    default:
                }
            }

            @Override
            public void onSuccess(String result) {
                mWechatcode = result;
                loginWithWechatCode(result);
            }
        });
    }

    /**
     * Every callback first removes the timeout message. onResult stores the token, starts the
     * countdown and sends the SMS request. onError shows the captcha again. onCancel restores the
     * button.
     */
    public CaptchaDialog.CaptchaListener verifyListener = new CaptchaDialog.CaptchaListener() {
        @Override
        public void onResult(String token) {
            timeoutHandler.removeMessages(UPDATE_VERIFY_SMS_IMAGE_CODE_MSG);
            mCaptchaTokenString = token;
            startCountdown();
            verifySmsCode();
        }

        @Override
        public void onError() {
            timeoutHandler.removeMessages(UPDATE_VERIFY_SMS_IMAGE_CODE_MSG);
            if (captchaDialog != null) {
                captchaDialog.show();
            }
        }

        @Override
        public void onCancel() {
            timeoutHandler.removeMessages(UPDATE_VERIFY_SMS_IMAGE_CODE_MSG);
            resetSendCodeButton();
        }
    };

    /**
     * Runs on the main looper. It fires 8 seconds after sendSmsCode unless a captcha callback
     * removed the message, then restores the button and reports failure.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_VERIFY_SMS_IMAGE_CODE_MSG) {
                resetSendCodeButton();
                showToast(R.string.login_code_send_fail);
            }
        }
    };

}
