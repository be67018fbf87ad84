/*
 * Collects a mobile number, password, verification code and invitation code, gets an SMS code
 * through a captcha, and submits the registration. The send-code button validates the input, opens
 * the captcha and posts an 8-second fallback message. The captcha result starts a 60-second
 * countdown and requests the SMS. Registration first fetches a public key, then calls
 * UserApi.register with that key and any reCode the server returned on an earlier failed attempt.
 * On success the entered mobile and password go back to the caller through setResult. Errors are
 * mapped to toasts from the server's JSON message or error field.
 */
package com.brivatia.pgymanager.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.view.EditTextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ButtonDialog;
import app.dialog.CaptchaDialog;
import app.dialog.ConfirmDialog;
import app.dialog.LoadingDialog;
import app.util.AnalyticsUtils;
import app.util.DeviceUtil;
import app.util.LogUtils;
import app.util.LoginJson;
import app.util.NetworkUtils;
import app.util.RxUtils;
import app.util.SecurityUtils;
import app.util.StatusBarUtils;
import app.util.UserApi;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    public EditTextView mobileInput;
    public EditTextView passwordInput;
    public EditTextView verifyCodeInput;
    public EditTextView inviteCodeInput;
    public TextView sendCodeButton;

    /**
     * Set from data.re_code of a duplicate-account error and sent with the next register call. It
     * is cleared each time an SMS code is requested.
     */
    public String reCode;
    public Button submitButton;
    /**
     * Token from the captcha dialog, sent with the SMS request.
     */
    public String smsToken;
    public LoadingDialog registerLoadingDialog;
    public CheckBox protocolCheckBox;
    public Timer countdownTimer;
    /**
     * Seconds left on the send-code button. It is decremented on the timer thread, from 59 down to
     * 0.
     */
    public int countdownSeconds;
    public io.reactivex.disposables.Disposable sendSmsSubscription;
    public io.reactivex.disposables.Disposable registerSubscription;

    public boolean passwordVisible;
    public ImageView passwordToggle;

    @SuppressLint("HandlerLeak")
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int seconds = msg.arg1;
                    sendCodeButton.setText(seconds + "s");
                    // At 0 the timer is cancelled and the button shows its normal text again,
                    // replacing the "0s" just set.
                    if (seconds <= 0) {
                        cancelCountdown();
                    }
                    break;
                case 12:
                    resetSendCodeButton();
                    showToast(R.string.text_send_verification_code_failure);
                    break;
            }
        }
    };

    public CaptchaDialog smsCodeHelper;
    /**
     * Each callback first removes the pending fallback message 12, so a captcha that answers
     * within 8 seconds does not also reset the button.
     */
    public CaptchaDialog.CaptchaListener smsCallback = new CaptchaDialog.CaptchaListener() {
        @Override
        public void onResult(String token) {
            uiHandler.removeMessages(12);
            smsToken = token;
            // The countdown starts before the request is sent. A failed request cancels it in
            // onSendCodeError.
            startCountdown();
            requestSmsCode();
        }

        @Override
        public void onError() {
            uiHandler.removeMessages(12);
            if (smsCodeHelper != null) {
                // The captcha is shown again, and the button stays disabled because the fallback
                // message has been removed.
                smsCodeHelper.show();
            }
        }

        @Override
        public void onCancel() {
            uiHandler.removeMessages(12);
            resetSendCodeButton();
        }
    };

    /**
     * Maps the server's JSON error field to a toast. The voice-confirmation error and an empty
     * message show no toast, and a message that is not JSON shows the generic failure toast. The
     * countdown is cancelled in every case, which re-enables the button.
     */
    private void onSendCodeError(Throwable t) throws Exception {
        String message = t.getMessage();
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject errorJson = new JSONObject(message);
                String messageTitle = errorJson.optString("error");
                LogUtils.logError("get mobile error value is " + messageTitle);
                if ("shield/frequent_requests".equals(messageTitle)) {
                    showToast(R.string.text_send_limit);
                } else if ("shield/is_virtual_mobile".equals(messageTitle) || "shield/invalid_mobile".equals(messageTitle)) {
                    showToast(R.string.invalid_mobile);
                } else if (!"shield/send_voice_need_confirm".equals(messageTitle)) {
                    showToast(R.string.text_send_verification_code_failure);
                }
            } catch (JSONException e) {
                showToast(R.string.text_send_verification_code_failure);
            }
        }
        cancelCountdown();
    }

    private void openUserAgreement() {
        AnalyticsUtils.trackEvent("register_protocol", this);
        Intent intent = new Intent(this, OtherWebViewActivity.class);
        intent.putExtra("other_url", "https://links.example/WZZHbq");
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        AnalyticsUtils.trackEvent("register_protocol", this);
        Intent intent = new Intent(this, OtherWebViewActivity.class);
        intent.putExtra("other_url", "https://links.example/dIXJJr");
        startActivity(intent);
    }

    private void onCheckProtocol(DialogInterface dialog, int which) {
        if (protocolCheckBox != null) {
            protocolCheckBox.setChecked(true);
        }
    }

    /**
     * Reads the publickey field from the key response and builds the register request with it and
     * the current reCode.
     */
    private org.reactivestreams.Publisher<String> buildRegisterRequest(String mobile, String password, String verifyCode, String inviteCode, String value) throws Exception {
        String publicKey = LoginJson.getJsonString(value, "publickey");
        return UserApi.register(mobile, password, verifyCode, inviteCode, reCode, publicKey);
    }

    /**
     * The result body is not read; reaching this callback counts as code 0.
     */
    private void onRegisterSuccess(Object result) throws Exception {
        dismissRegisterLoading();
        handleRegisterResultCode(0);
    }

    /**
     * A throwable with no message is taken as a network failure. Otherwise the message is parsed
     * as the server's JSON error.
     */
    private void onRegisterError(Throwable throwable) throws Exception {
        dismissRegisterLoading();
        String result = throwable.getMessage();
        if (TextUtils.isEmpty(result)) {
            showToast(R.string.network_error);
        } else {
            handleRegisterError(result);
        }
    }

    public final void showProtocolDialog() {
        // Shown on every create. Agreeing ticks the protocol box, and declining finishes the
        // screen.
        new ButtonDialog(this).setSecondaryListener(
                this::openUserAgreement
        ).setPrimaryListener(this::openPrivacyPolicy).setPositiveListener(this::onCheckProtocol).setNegativeListener(this::exitRegister).show();
    }

    public final void startCountdown() {
        // Example: countdownSeconds is set to 60 and the first run fires at once, decrementing it
        // to 59 and posting "59s". After 59 more seconds the task posts 0 and the handler cancels
        // the timer. A new Timer is created on each call.
        countdownSeconds = 60;
        countdownTimer = new Timer();
        sendCodeButton.setEnabled(false);
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                Message message = Message.obtain(uiHandler);
                message.what = 0;
                message.arg1 = countdownSeconds;
                message.sendToTarget();
            }
        }, 0, 1000);
    }

    public final void cancelCountdown() {
        // Resetting the button happens only when a timer exists, so with no timer the button is
        // left as it is.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            resetSendCodeButton();
        }
    }

    public final void doRegister() {
        AnalyticsUtils.trackEvent("register", this);
        String mobile = mobileInput.getText().toString();
        String password = passwordInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();
        String inviteCode = inviteCodeInput.getText().toString();

        showRegisterLoading();
        // Input values are read before the async chain starts, so edits made during the request do
        // not change it. The key request has to finish first because its response supplies the
        // public key that register needs.
        registerSubscription = UserApi.getPublicKey()
                .flatMap(value -> buildRegisterRequest(mobile, password, verifyCode, inviteCode, value))
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onRegisterSuccess, this::onRegisterError);
    }

    /**
     * The message field is checked before error. An empty message, a missing or unmatched error,
     * or a parse failure shows the generic internal-error toast. Example:
     * {"message":"x","error":"user/duplicate_account","data":{"re_code":"r"}} shows the
     * already-registered toast and stores "r" in reCode for the next attempt.
     */
    public final void handleRegisterError(String message) {
        try {
            JSONObject object = new JSONObject(message);
            String info = object.optString("message");
            String error = object.optString("error");
            if (TextUtils.isEmpty(info)) {
                showToast(R.string.internal_error_toast);
                return;
            }
            if (info.equals("unauthorized role")) {
                showToast(R.string.text_register_unknown_error);
            } else if (info.equals("missing verify code")) {
                showToast(R.string.text_register_bcode_empty);
            } else if (info.equals("invalid verify code")) {
                showToast(R.string.text_register_bcode_error);
            } else if (info.equals("invalid internal code")) {
                showToast(R.string.text_register_verify_code_rule);
            } else if (info.equals("code was not avaliable")) {
                showToast(R.string.text_register_verify_code_rule2);
            } else if (info.equals("invalid verify sign code")) {
                showToast(R.string.text_register_verify_code_rule3);
            } else if (info.startsWith("mobile[") && info.endsWith("is ban reg")) {
                showToast(R.string.text_register_ban);
            } else if (info.equals("invalid password")) {
                showPasswordError();
            } else if (TextUtils.isEmpty(error)) {
                showToast(R.string.internal_error_toast);
            } else if (error.equals("user/duplicate_account") || error.equals("user/invalid_account")
                    || error.equals("user/exists_ris")) {
                showToast(R.string.text_sn_bind_has_regist);
                if (object.has("data")) {
                    JSONObject data = object.optJSONObject("data");
                    if (data.has("re_code")) {
                        reCode = data.optString("re_code");
                    }
                }
            } else if (error.equals("verify/empty_code")) {
                showToast(R.string.text_register_bcode_error);
            } else if (error.equals("user/illegal_account")) {
                // This error shows the server's own message text.
                showToast(info);
            } else {
                showToast(R.string.internal_error_toast);
            }
        } catch (Exception e) {
            LogUtils.logError("register account failure for " + e.getMessage());
            showToast(R.string.internal_error_toast);
        }
    }

    public final void requestSmsCode() {
        String verifyCode = verifyCodeInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        // No request is sent for an empty mobile.
        if (TextUtils.isEmpty(mobile)) {
            return;
        }
        // reCode is cleared so that the next registration does not send a value from an earlier
        // error.
        reCode = null;
        sendSmsSubscription = UserApi.sendSmsCode(verifyCode, mobile, smsToken)
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onSmsCodeSent, this::onSendCodeError);
    }

    private void onSmsCodeSent(String response) throws Exception {
        showToast(R.string.sms_code_sent);
    }

    /**
     * Code 0 reports success. -1, 1214 and any unlisted code show the generic failure toast. Codes
     * 1003 to 1014 each show their own toast and return. 8080 shows the busy toast and then the
     * generic failure toast as well.
     */
    public final void handleRegisterResultCode(int code) {
        if (code != -1) {
            if (code == 0) {
                DeviceUtil.showToast(R.string.register_success, this);
                AnalyticsUtils.trackEvent("register_success", this);
                String mobile = mobileInput.getText().toString();
                String password = passwordInput.getText().toString();
                Intent intent = new Intent();
                intent.putExtra(LoginActivity.REGISTER_ACCOUNT, mobile);
                intent.putExtra(LoginActivity.REGISTER_PASSWORD, password);
                // The caller receives RESULT_CODE_REGISTER_OK with the entered mobile and password.
                setResult(LoginActivity.RESULT_CODE_REGISTER_OK, intent);
                finish();
                return;
            }
            if (code != 1214) {
                switch (code) {
                    case 1003:
                        showToast(R.string.text_sn_bind_has_regist);
                        return;
                    case 1004:
                        showToast(R.string.register_format_toast);
                        return;
                    case 1005:
                        showToast(R.string.register_head_toast);
                        return;
                    case 1006:
                        showToast(R.string.register_limit_toast);
                        return;
                    case 1007:
                        showToast(R.string.register_mc_toast);
                        return;
                    case 1008:
                        showToast(R.string.register_keywords_toast);
                        return;
                    case 1009:
                        showToast(R.string.register_failed_times_toast);
                        return;
                    case 1010:
                        showToast(R.string.register_same_char_toast);
                        return;
                    case 1011:
                        showToast(R.string.register_bad_word_toast);
                        return;
                    case 1012:
                        showToast(R.string.register_limit_reg_toast);
                        return;
                    case 1013:
                        showToast(R.string.set_pwd_toast);
                        return;
                    case 1014:
                        showToast(R.string.text_register_bcode_error);
                        return;
                    case 8080:
                        showToast(R.string.register_server_busy);
                        break;
                    default:
                        break;
                }
                showToast(R.string.register_failed);
                return;
            }
        }
        showToast(R.string.register_failed);
    }

    public final void dismissRegisterLoading() {
        if (registerLoadingDialog != null && registerLoadingDialog.isShowing()) {
            registerLoadingDialog.dismissLoading();
        }
    }

    public final void initViews() {
        mobileInput = findViewById(R.id.et_mobile);
        passwordInput = findViewById(R.id.et_password);
        verifyCodeInput = findViewById(R.id.et_verification_code);
        inviteCodeInput = findViewById(R.id.et_invitation_code);
        submitButton = findViewById(R.id.btn_register);
        sendCodeButton = findViewById(R.id.btn_send_code);
        TextView btnUserAgreement = findViewById(R.id.btn_user_agreement);
        TextView btnPrivacyPolicy = findViewById(R.id.btn_privacy_policy);
        FrameLayout viewPasswordContainer = findViewById(R.id.view_password_container);
        passwordToggle = findViewById(R.id.img_password);
        protocolCheckBox = findViewById(R.id.checkBox_agree);
        protocolCheckBox.setChecked(false);

        findViewById(R.id.iv_register_back).setOnClickListener(this);
        // Created once here and reused by showRegisterLoading and dismissRegisterLoading.
        registerLoadingDialog = new LoadingDialog(this);
        registerLoadingDialog.setMessage(R.string.text_submit_roller_register);
        registerLoadingDialog.setListener(this);

        submitButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        btnUserAgreement.setOnClickListener(this);
        btnPrivacyPolicy.setOnClickListener(this);
        viewPasswordContainer.setOnClickListener(this);
        passwordToggle.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_register_back:
                onBackPressed();
                break;
            case R.id.btn_send_code:
                // The send-code path runs the same mobile, password and code checks as register,
                // in the same order, before opening the captcha.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    DeviceUtil.showToast(R.string.no_network, this);
                    return;
                }
                if (!DeviceUtil.isPasswordValid(mobileInput)) {
                    DeviceUtil.showToast(R.string.account_format_invalid, this);
                    return;
                }
                if (!SecurityUtils.isValidNewPasswordInput(passwordInput, mobileInput.getText().toString())) {
                    showPasswordError();
                    return;
                }
                int errorMessageResId = validatePasswordInput(verifyCodeInput);
                if (errorMessageResId != 0) {
                    DeviceUtil.showToast(errorMessageResId, this);
                    return;
                }
                // The captcha dialog is created on the first tap and reloaded on later ones.
                if (smsCodeHelper == null) {
                    smsCodeHelper = new CaptchaDialog(this, smsCallback);
                } else {
                    smsCodeHelper.reload();
                }
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(R.string.text_sending_verification_code);
                // If no captcha callback arrives within 8000 ms, message 12 re-enables the button
                // and shows a failure toast.
                uiHandler.sendEmptyMessageDelayed(12, 8000);
                break;
            case R.id.btn_register:
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    DeviceUtil.showToast(R.string.no_network, this);
                    return;
                }
                if (!DeviceUtil.isPasswordValid(mobileInput)) {
                    DeviceUtil.showToast(R.string.account_format_invalid, this);
                    return;
                }
                if (!SecurityUtils.isValidNewPasswordInput(passwordInput, mobileInput.getText().toString())) {
                    showPasswordError();
                    return;
                }
                errorMessageResId = validatePasswordInput(verifyCodeInput);
                if (errorMessageResId != 0) {
                    DeviceUtil.showToast(errorMessageResId, this);
                    return;
                }
                // Registering also requires an invitation code and a ticked protocol box.
                String inviteCode = inviteCodeInput.getText().toString();
                if (TextUtils.isEmpty(inviteCode)) {
                    DeviceUtil.showToast(R.string.register_invite_code_empty, this);
                    return;
                }
                if (!protocolCheckBox.isChecked()) {
                    showToast(R.string.text_read_privacy_policy);
                    return;
                }
                doRegister();
                break;
            case R.id.btn_user_agreement:
                AnalyticsUtils.trackEvent("register_protocol", this);
                Intent intent = new Intent(this, OtherWebViewActivity.class);
                intent.putExtra("other_url", "https://links.example/WZZHbq");
                startActivity(intent);
                break;
            case R.id.btn_privacy_policy:
                AnalyticsUtils.trackEvent("register_protocol", this);
                Intent privacyIntent = new Intent(this, OtherWebViewActivity.class);
                privacyIntent.putExtra("other_url", "https://links.example/dIXJJr");
                startActivity(privacyIntent);
                break;
            case R.id.view_password_container:
                // A tap on the container acts as a tap on the eye icon.
                passwordToggle.performClick();
                break;
            case R.id.img_password:
                passwordVisible = !passwordVisible;
                DeviceUtil.togglePasswordVisibility(passwordVisible, passwordInput, passwordToggle);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        applyStatusBarStyle();
        initViews();
        // The protocol dialog is shown after initViews, since its positive button ticks
        // protocolCheckBox.
        showProtocolDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests, the countdown and queued messages are dropped so they do not reach a
        // destroyed activity.
        RxUtils.disposeAll(sendSmsSubscription, registerSubscription);
        cancelCountdown();
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTimeout() {
        showToast(R.string.register_timeout);
    }

    /**
     * Returns 0 when the code input passes. Otherwise it returns the string resource to show: one
     * for empty input, another for input rejected by DeviceUtil.isPhoneNumber.
     */
    public final int validatePasswordInput(EditText input) {
        if (TextUtils.isEmpty(input.getText())) {
            return R.string.text_input_your_code;
        }
        if (!DeviceUtil.isPhoneNumber(input)) {
            return R.string.text_invalid_code;
        }
        return 0;
    }

    /**
     * Does nothing before initViews has found the button.
     */
    public final void resetSendCodeButton() {
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(getString(R.string.text_send_verification_code));
        }
    }

    public final void showPasswordError() {
        new ConfirmDialog(this).setMessage(getString(R.string.text_create_password_toast)).show();
    }

    private void exitRegister(DialogInterface dialog, int which) {
        RegisterActivity.this.finish();
    }

    public final void applyStatusBarStyle() {
        StatusBarUtils.makeStatusBarTransparent(this);
    }

    public final void showRegisterLoading() {
        // Shows the dialog only if it is not already showing, so repeated calls do not stack it.
        if (registerLoadingDialog != null && !registerLoadingDialog.isShowing()) {
            registerLoadingDialog.show();
        }
    }
}
