/*
 * Binds an external login, identified by wechatCode from the intent, to a mobile number checked by
 * SMS code. The get-code tap opens a CaptchaDialog and posts a delayed timeout message to
 * timerHandler. A captcha ticket triggers sendPlanSeccode, and its success starts a 60-step
 * countdown on the button. Submit first calls checkMobileBind. Success leads to bindWechat, while
 * an error whose JSON has account or verifycode leads to registerWechatUser. Either final success
 * posts wechatCode on EventBus and closes the screen. onDestroy releases three Disposables and the
 * pending message.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.view.StatusEditTextView;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.CaptchaDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;

import app.util.RxUtils;
import app.util.SecurityUtils;
import app.util.UserApi;
import io.reactivex.disposables.Disposable;

public class WeChatBindMobileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Countdown length; startCountdown emits countdownSeconds + 1 values, so 60 gives 60 down to
     * 0.
     */
    public int countdownSeconds = 60;
    /**
     * Set by the captcha listener just before requestSendCode runs, and sent with the SMS request.
     */
    public String captchaTicket;
    public StatusEditTextView etMobileInput;
    public StatusEditTextView etVerifyCodeInput;
    public String wechatCode;
    /**
     * Written by submitMobileCheck and read again by handleCheckError. It must not change between
     * the check request and its error callback.
     */
    public String mobile;

    public TextView tvSendCode;
    /**
     * Created on the first get-code tap and reloaded on later taps; the listener shows it again
     * after a captcha error.
     */
    public CaptchaDialog smsReceiver;
    public Disposable countdownSubscription;
    /**
     * Reassigned as the flow moves from check to bind or register, so it always holds the latest
     * step.
     */
    public Disposable bindSubscription;
    public Disposable sendCodeSubscription;

    /**
     * All three cancel the 8 second timeout (message 12). onResult stores the ticket and sends the
     * SMS. onError shows the captcha again. onCancel re-enables the send button.
     */
    public CaptchaDialog.CaptchaListener captchaListener = new CaptchaDialog.CaptchaListener() {
        @Override
        public void onResult(String ticket) {
            timerHandler.removeMessages(12);
            captchaTicket = ticket;
            requestSendCode();
        }

        @Override
        public void onError() {
            timerHandler.removeMessages(12);

            smsReceiver.show();
        }

        @Override
        public void onCancel() {
            timerHandler.removeMessages(12);
            resetSendCodeButton();
        }
    };
    /**
     * Message 12 is its only case. It fires when no captcha callback has removed it in time: the
     * button is re-enabled and a send-failed toast is shown.
     */
    public Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 12) {
                resetSendCodeButton();
                showToast(R.string.error_scan_msg_send_failed);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent ii = getIntent();
        if (ii != null) {
            wechatCode = ii.getStringExtra("wechatCode");
        }
        setContentView(R.layout.activity_we_chat_bind_mobile);
        initViews();
    }

    public final void initViews() {
        // The header gets a top margin equal to the status bar height; the cast requires
        // rl_header's parent to be a LinearLayout.
        int statusBarHeight = MainWebViewActivity.getStatusBarHeight(this);
        RelativeLayout mRlHeader = findViewById(R.id.rl_header);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRlHeader.getLayoutParams();
        layoutParams.topMargin = statusBarHeight;
        mRlHeader.setLayoutParams(layoutParams);
        mRlHeader.requestLayout();
        TextView title = findViewById(R.id.tv_login);
        title.setText(R.string.pgy_bind_mobile);
        Button BindMobile = findViewById(R.id.btn_bind_mobile);
        BindMobile.setText(R.string.bind_mobile_tips);
        etMobileInput = findViewById(R.id.et_phone_input);
        etVerifyCodeInput = findViewById(R.id.et_verify_code_input);
        tvSendCode = findViewById(R.id.tv_getcode);
        // loadingDialog is inherited from BaseActivity; its callbacks are routed to this activity.
        loadingDialog.setMessage(R.string.dialog_title_loging_bind);
        loadingDialog.setListener(this);
        // 设置按钮监听
        initClickListeners(BindMobile);
    }


    private void initClickListeners(Button bindMobile) {
        bindMobile.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_getcode).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_bind_mobile:
                submitMobileCheck();
                break;
            case R.id.tv_getcode:
                if (smsReceiver == null) {
                    smsReceiver = new CaptchaDialog(this, captchaListener);
                } else {
                    smsReceiver.reload();
                }
                // The text view is disabled before the captcha finishes, so further taps do
                // nothing until a reset.
                tvSendCode.setEnabled(false);
                tvSendCode.setText(R.string.capthca_get_ing);
                // sendEmptyMessageDelayed takes milliseconds, so 8000 * 1 posts message 12 after 8
                // seconds unless a listener callback removes it first.
                timerHandler.sendEmptyMessageDelayed(12, 8000 * 1);
                break;
        }
    }

    public final void submitMobileCheck() {
        // Checks run in order: network, non-empty mobile, phone format, then non-empty code. Each
        // failure returns before loading is shown.
        if (!isNetworkAvailable()) {
            return;
        }
        // Kept in the field because handleCheckError needs it for registerWechatUser.
        mobile = SecurityUtils.getTrimmedText(etMobileInput);
        if (TextUtils.isEmpty(mobile)) {
            showToast(R.string.scan_pls_input_mobile);
            return;
        }
        if (!SecurityUtils.isPhoneNumber(mobile)) {
            showToast(R.string.error_mobile_invalid);
            return;
        }

        String vcode = SecurityUtils.getTrimmedText(etVerifyCodeInput);
        if (TextUtils.isEmpty(vcode)) {
            showToast(R.string.error_empty_vcode);
            return;
        }
        // Loading stays shown across the chained second request and is dismissed only in its
        // success or error callback.
        showLoading();
        bindSubscription = UserApi.checkMobileBind(mobile, vcode)
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onMobileVerified, this::handleCheckError);
    }

    private void onMobileVerified(String response) throws Exception {
        JSONObject json = new JSONObject(response);
        // optString gives an empty string for a missing key, and that value is passed on to
        // bindWechat as is.
        String account = json.optString("account");
        String verifycode = json.optString("verifycode");
        //bindWechat
        requestBindMobile(mobile, account, verifycode);
    }

    public final void requestBindMobile(String mobile, String account, String verifycode) {
        // Overwrites bindSubscription, so onDestroy disposes the bind call rather than the
        // finished check.
        bindSubscription = UserApi.bindWechat(mobile, account, verifycode, wechatCode)
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onBindSuccess, this::onBindMobileError);
    }

    private void onBindSuccess(String s) throws Exception {
        dismissLoading();
        // Posts the bare wechatCode String, which EventBus delivers to subscribers registered for
        // String.
        EventBus.getDefault().post(wechatCode);
        finish();
    }

    private void onBindMobileError(Throwable throwable) throws Exception {
        dismissLoading();
        showToast(R.string.wechat_bind_failed);
    }

    /**
     * The error message is parsed as JSON. If it carries account or verifycode, it is not treated
     * as a failure: it leads to registerWechatUser, and loading stays shown. A message that is
     * missing or not JSON ends in the generic failure toast.
     */
    private void handleCheckError(final Throwable e) throws Exception {
        final String message = e.getMessage();
        try {
            JSONObject json = new JSONObject(message == null ? "" : message);
            // One of the two keys is enough: the missing one is read by optString as an empty
            // string.
            if (json.has("account") || json.has("verifycode")) {
                String account = json.optString("account");
                String verifycode = json.optString("verifycode");
                requestBindWithAccount(mobile, account, verifycode);

            } else { // 其余错误
                dismissLoading();
                String error = json.optString("error");
                // Empty and wrong codes share one text, an invalid code has its own, and
                // beyond_limit shows retry-later. Any other value, including a missing error key,
                // gives wechat_bind_failed.
                if ("verify/empty_code".equals(error) || "verify/code_error".equals(error)) {
                    showToast(R.string.bind_weixin_mobile_tips_two);
                } else if ("verify/invalid_code".equals(error)) {
                    showToast(R.string.error_register_bind_verify_invalid);
                } else if ("verify/beyond_limit".equals(error)) {
                    showToast(R.string.error_scan_msg_limit_retry_later);
                } else {
                    showToast(R.string.wechat_bind_failed);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            dismissLoading();
            showToast(R.string.wechat_bind_failed);
        }

    }

    public final void requestBindWithAccount(String mobile, String account, String verifycode) {
        // Reached only from handleCheckError. It sends the account and verifycode taken from the
        // error body, with the stored mobile.
        bindSubscription = UserApi.registerWechatUser(mobile, account, verifycode, wechatCode)
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onRegisterSuccess, this::onBindError);
    }

    private void onRegisterSuccess(String s) throws Exception {
        dismissLoading();
        // Same ending as onBindSuccess: wechatCode is posted and the screen closes, whichever path
        // succeeded.
        EventBus.getDefault().post(wechatCode);
        finish();
    }

    private void onBindError(Throwable throwable) throws Exception {
        dismissLoading();
        showToast(R.string.wechat_bind_failed);

    }


    // 重置发送验证码按钮状态
    public final void resetSendCodeButton() {
        // Called from captcha cancel, from the message 12 timeout, from each validation failure in
        // requestSendCode and at the end of every send error.
        tvSendCode.setEnabled(true);
        tvSendCode.setText(R.string.get_verifycode);
    }

    public final void requestSendCode() {
        // Each early return re-enables the button, because the get-code tap disabled it before the
        // captcha.
        if (!isNetworkAvailable()) {
            resetSendCodeButton();
            return;
        }
        if (SecurityUtils.isEmptyText(etMobileInput)) {
            showToast(R.string.scan_pls_input_mobile);
            resetSendCodeButton();
            return;
        }
        if (!SecurityUtils.isPhoneNumberInput(etMobileInput)) {
            showToast(R.string.error_mobile_invalid);
            resetSendCodeButton();
            return;
        }
        tvSendCode.setEnabled(false);
        // Clearing the field keeps a code from an earlier send from being submitted after a new
        // one is requested.
        etVerifyCodeInput.setText("");
        // The button stays disabled until the countdown completes or the error handler resets it.
        sendCodeSubscription = UserApi.sendPlanSeccode(
                SecurityUtils.getTrimmedText(etMobileInput), "pgy-code-website-register", captchaTicket)
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onSendCodeSuccess, this::onSendCodeError);
    }

    private void onSendCodeSuccess(String response) throws Exception {
        showToast(R.string.get_mobile_distinct_code_tips);
        startCountdown();
        if (etVerifyCodeInput != null) {
            etVerifyCodeInput.requestFocus();
        }
    }

    private Long remainingSeconds(Long seconds) throws Exception {
        // Turns the interval's tick count into seconds left: tick 0 gives 60 and tick 60 gives 0.
        return countdownSeconds - seconds;
    }

    public final void startCountdown() {
        // interval(0, 1, SECONDS) emits at once and then once a second. take(61) stops after the
        // value 0 is emitted, which completes the stream and calls onComplete.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(countdownSeconds + 1)
                .map(this::remainingSeconds)
                .compose(RxUtils.observableTransformer())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeping the Disposable from onSubscribe lets onDestroy stop the
                        // countdown before it ends.
                        countdownSubscription = d;
                    }

                    @Override
                    public void onNext(Long remainingTime) {
                        if (tvSendCode != null) {
                            // Values are at most 60, so MessageFormat's digit grouping never
                            // appears; for example, 45 is followed by the time_counter text.
                            tvSendCode.setText(MessageFormat.format("{0}{1}", remainingTime, getString(R.string.time_counter)));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        if (tvSendCode != null) {
                            tvSendCode.setText(R.string.resend);
                            tvSendCode.setEnabled(true);
                        }
                    }
                });
    }

    private void onSendCodeError(Throwable throwable) throws Exception {
        final String message = throwable.getMessage();
        // A null or empty message skips parsing and shows no toast, but the button is still reset
        // after the block.
        if (!TextUtils.isEmpty(message)) {
            try {
                JSONObject json = new JSONObject(message);
                String error = json.optString("error");
                // optString returns an empty string for a missing error key, so these comparisons
                // need no null check and fall through to the rescode branch.
                if (error.equals("api/request_frequent")) { // 请求频繁
                    showToast(R.string.error_scan_msg_limit_request_frequent);
                } else if (error.startsWith("parameter/error （Mobile")) { // 手机号码外部错误
                    showToast(R.string.error_scan_msg_mobile_invalid);
                } else if (error.equals("sms/send_failed")) { // 发送失败
                    showToast(R.string.error_scan_msg_send_failed);
                } else if (error.equals("sms/send_limit")) { // 超过最大发送限制
                    showToast(R.string.error_scan_msg_limit_reached);
                } else if (json.has("rescode")) {
                    int rescode = json.optInt("rescode", 0);
                    if (rescode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                        json.optString("message");
                    } else {
                        showToast(R.string.error_scan_msg_send_failed);
                    }
                } else {
                    showToast(R.string.error_scan_msg_send_failed);
                }
            } catch (JSONException e) {
                showToast(R.string.error_scan_msg_send_failed);
            }
        }
        resetSendCodeButton();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes all three streams and removes a pending message 12, so neither the countdown
        // nor the timeout touches views after destroy.
        RxUtils.disposeAllQuietly(countdownSubscription, bindSubscription, sendCodeSubscription);
        timerHandler.removeMessages(12);
    }

}
