/*
 * Second step of password recovery. It builds the recovery channels from the step-one map and
 * records them in usertypes: 0 when both exist, 1 for mobile only, 2 for email only. Send code
 * starts a 60-second countdown whose Timer thread posts the remaining seconds to cdHandler, then
 * sends a signed request. Submit verifies the typed code and, on success, forwards the response
 * map and account to ForgetPwd3Activity. sendCode and submitVerifyCode pick the channel from
 * usertypes and the checkboxes in the same way.
 */
package com.brivatia.pgymanager.activity;

import com.brivatia.pgymanager.xml.PasswordXml2Map;
import com.brivatia.pgymanager.xml.VerifyXml2Map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jaeger.library.StatusBarUtil;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.bean.FindPwdType;
import com.zhouyou.http.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util.DeviceUtil;
import com.brivatia.pgymanager.util.DataFormatUtils;
import app.util.AnalyticsUtils;
import app.util.UserApi;
import app.util.Md5Utils;
import app.util.RxUtils;
import io.reactivex.disposables.Disposable;

/**
 * 忘记密码步骤 2：发送验证码和验证
 *
 * 职责：
 * - 选择找回方式（邮箱/手机）
 * - 发送验证码
 * - 验证用户输入的验证码
 */
public class ForgetPwd2Activity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Only the entries of the step-one map whose key is email or mobile; other keys such as code
     * are skipped.
     */
    public ArrayList<FindPwdType> arrylist_findpwdtypes;

    // 业务数据字段
    public String account;
    public FindPwdType emailData;
    public FindPwdType mobileData;
    /**
     * 0 means both channels, with the choice made from the checkboxes at send time; 1 means mobile
     * only; 2 means email only. It stays 0 when no channel was found.
     */
    public int usertypes;

    /**
     * A new Timer is created on each countdown start; stopCountdown cancels the current one.
     */
    public Timer timer;
    /**
     * Seconds remaining, reset to 60 on each start and decremented on the timer thread.
     */
    public int recLen;

    // 数据/网络
    public Disposable verifyDisposable;
    public Disposable sendCodeDisposable;

    // UI 组件字段
    public Button btn_back;
    public Button btn_send_code;
    public Button btn_next;
    public CheckBox cb_select_mobile;
    public CheckBox cb_select_email;
    public FrameLayout fl_useremail;
    public FrameLayout fl_usermobile;
    public EditText et_user_mobile;
    public EditText et_user_email;
    public EditText et_code;
    // ====================================================================
    // 生命周期方法
    // ====================================================================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_forget_pwd2);
        StatusBarUtil.setColor(this, this.getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);
        this.initViews();
        this.initAccountTypes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxUtils.disposeAll(this.verifyDisposable, this.sendCodeDisposable);
        this.stopCountdown();
        // Drops countdown messages still queued so the handler does not update the button after
        // destruction.
        this.cdHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        this.goBack();
    }

    // ====================================================================
    // 初始化相关
    // ====================================================================

    /**
     * 初始化账号类型（邮箱/手机）
     */
    public final void initAccountTypes() {
        this.arrylist_findpwdtypes = new ArrayList<>();
        this.account = this.getIntent().getStringExtra("intent_forgetpwd1_account");
        // Assumes step one always supplied this extra; a missing extra makes the loop below fail.
        final HashMap<String, Object> stringObjectHashMap = (HashMap<String, Object>) this.getIntent().getSerializableExtra("intent_forgetpwd1_pwdinfo");
        for (final Map.Entry<String, Object> entry : stringObjectHashMap.entrySet()) {
            final FindPwdType type = new FindPwdType();
            if (!"email".equals(entry.getKey()) && !"mobile".equals(entry.getKey())) {
                continue;
            }
            type.type = entry.getKey();
            type.data = (String) entry.getValue();
            this.arrylist_findpwdtypes.add(type);
        }
        final int size = this.arrylist_findpwdtypes.size();
        // Map keys are unique and filtered to two names, so size 2 always means exactly one mobile
        // and one email entry. Size 0 leaves both data fields null and usertypes at 0.
        switch (size) {
            case 1: {
                final String type = this.arrylist_findpwdtypes.get(0).type;
                if (type.equals("mobile")) {
                    this.mobileData = this.arrylist_findpwdtypes.get(0);
                    this.fl_usermobile.setVisibility(View.GONE);
                    this.et_user_mobile.setText(this.mobileData.data);
                    // This setChecked fires onCheckedChanged, but its branch requires the email
                    // box to be checked too, so nothing else changes.
                    this.cb_select_mobile.setChecked(true);
                    this.cb_select_mobile.setEnabled(false);
                    this.usertypes = 1;
                    return;
                } else if (type.equals("email")) {
                    this.emailData = this.arrylist_findpwdtypes.get(0);
                    this.fl_useremail.setVisibility(View.GONE);
                    this.et_user_email.setText(this.emailData.data);
                    this.cb_select_email.setChecked(true);
                    this.cb_select_email.setEnabled(false);
                    this.usertypes = 2;
                    return;
                } else {
                    return;
                }
            }
            case 2: {
                for (final FindPwdType findPwdType : this.arrylist_findpwdtypes) {
                    if (findPwdType.type.equals("mobile")) {
                        this.mobileData = findPwdType;
                    } else if (findPwdType.type.equals("email")) {
                        this.emailData = findPwdType;
                    }
                }
                // Safe to dereference both fields here because size 2 guarantees one entry of each
                // type.
                this.et_user_mobile.setText(this.mobileData.data);
                this.et_user_email.setText(this.emailData.data);
                this.usertypes = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * 初始化 Views
     */
    public final void initViews() {
        this.btn_back = this.findViewById(R.id.btn_forgetpwd2_back);
        this.btn_send_code = this.findViewById(R.id.btn_send_code);
        this.btn_next = this.findViewById(R.id.btn_forgetpwd2_next);
        this.cb_select_mobile = this.findViewById(R.id.cb_select_mobile);
        this.cb_select_email = this.findViewById(R.id.cb_select_email);
        this.fl_useremail = this.findViewById(R.id.fl_useremail);
        this.fl_usermobile = this.findViewById(R.id.fl_usermobile);
        this.et_user_mobile = this.findViewById(R.id.et_user_mobile);
        this.et_user_email = this.findViewById(R.id.et_user_email);
        this.et_code = this.findViewById(R.id.et_code);
        this.btn_back.setOnClickListener(this);
        this.btn_send_code.setOnClickListener(this);
        this.btn_next.setOnClickListener(this);
        this.cb_select_mobile.setOnCheckedChangeListener(this);
        this.cb_select_email.setOnCheckedChangeListener(this);
    }

    /**
     * 倒计时显示 Handler，倒计时结束后恢复发送按钮
     */
    @SuppressLint("HandlerLeak")
    public final Handler cdHandler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            // arg1 carries the remaining seconds. The first tick shows 59s, and the sixtieth shows
            // 0s and then calls stopCountdown, which restores the label and re-enables the button.
            final int seconds = message.arg1;
            btn_send_code.setText(seconds + "s");
            if (seconds <= 0) {
                stopCountdown();
            }
        }
    };

    // ====================================================================
    // 事件方法
    // ====================================================================

    private void handleSendVerifyCodeResult(HashMap<String, Object> stringObjectHashMap) throws Exception {
        // 0 means sent and 6001 means unknown user; every other value, including the -1 parse
        // default, shows the generic failure.
        int code = DataFormatUtils.string2Int((String) stringObjectHashMap.get("code"), -1);
        if (code == 0) {
            // 发送成功，显示提示消息
            this.showToast(R.string.sms_code_sent);
        } else if (code == 6001) {
            // 用户名错误
            this.showToast(R.string.verify_user_unknown);
        } else {
            // 其他错误
            this.showToast(R.string.send_code_failed);
        }
    }

    private void handleVerifyAccountResult(HashMap<String, Object> stringObjectHashMap) throws Exception {
        // Re-enabled before the result is examined, so any outcome allows another attempt.
        this.enableNextButton();
        int code = DataFormatUtils.string2Int((String) stringObjectHashMap.get("code"), -1);
        // 0 forwards to step three, 6014 means a wrong code and 6015 an expired one; any other
        // non-zero code shows nothing.
        if (code != 0) {
            if (code != 6014) {
                if (code == 6015) {
                    this.showToast(R.string.verify_code_expired);
                }
            } else {
                // 验证码错误
                this.showToast(R.string.verify_code_wrong);
            }
        } else {
            // 验证成功，跳转到下一步
            Intent intent = new Intent(this, ForgetPwd3Activity.class);
            intent.putExtra("intent_forgetpwd1_pwdinfo2", stringObjectHashMap);
            intent.putExtra("intent_forgetpwd2_account", this.account);
            this.startActivity(intent);
            this.overridePendingTransition(2130772019, 0);
        }
    }

    /**
     * Only a toast; the countdown already started in onClick keeps running.
     */
    private void handleSendCodeError(Throwable throwable) throws Exception {
        this.showToast(R.string.network_error);
    }

    private void handleVerifyError(Throwable throwable) throws Exception {
        this.enableNextButton();
        this.showToast(R.string.network_error);
    }

    // ====================================================================
    // 业务数据调用方法
    // ====================================================================

    public final void goBack() {
        this.finish();
        this.overridePendingTransition(0, 2130772020);
    }

    public final void sendCode() {
        // Stays empty when usertypes is 0 and neither box is checked, and the request is still
        // sent with that empty type.
        String str_type = "";
        switch (this.usertypes) {
            case 0: {
                if (this.cb_select_mobile.isChecked()) {
                    str_type = "mobile";
                    break;
                } else if (this.cb_select_email.isChecked()) {
                    str_type = "email";
                    break;
                }
                break;
            }
            case 1: {
                str_type = "mobile";
                break;
            }
            case 2: {
                str_type = "email";
                break;
            }
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // The signature is the MD5 of account, type, timestamp and a fixed suffix, concatenated.
        // For example, alice, mobile and 123 hash the string alicemobile123verify.example, and the
        // same timestamp is sent alongside it.
        final String stringMd5 = Md5Utils.stringMd5(this.account + str_type + currentTimeMillis + "verify.example");
        this.sendCodeDisposable = UserApi.sendVerifyCode(this.account, str_type, String.valueOf(currentTimeMillis), stringMd5).map(PasswordXml2Map::Xml2Map).compose(RxUtils.flowableTransformer()).subscribe(map -> handleSendVerifyCodeResult(new HashMap<>(map)), this::handleSendCodeError);
    }

    public final void enableNextButton() {
        this.btn_next.setEnabled(true);
        this.btn_next.setBackgroundResource(R.drawable.button_circle_color);
    }

    public final void disableNextButton() {
        this.btn_next.setEnabled(false);
        this.btn_next.setBackgroundResource(R.drawable.uncheck_btn_style);
    }

    /**
     * 启动倒计时
     */
    public final void startCountdown() {
        // Disabling the button blocks further sends until stopCountdown re-enables it.
        this.recLen = 60;
        this.timer = new Timer();
        this.btn_send_code.setEnabled(false);
        // Fixed-period task with no initial delay, running every 1000 ms.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                recLen--;
                // Targeting cdHandler lets sendToTarget deliver the count to that handler's thread
                // instead of the timer thread.
                final Message obtain = Message.obtain(cdHandler);
                obtain.what = 0;
                obtain.arg1 = recLen;
                obtain.sendToTarget();
            }
        }, 0L, 1000L);
    }

    public final void stopCountdown() {
        // Does nothing if no countdown was ever started, so the button label is left as is.
        if (this.timer != null) {
            this.timer.cancel();
            this.btn_send_code.setEnabled(true);
            this.btn_send_code.setText(this.getString(R.string.send_verify_code));
        }
    }

    /**
     * 提交验证码以验证账号
     */
    public final void submitVerifyCode() {
        AnalyticsUtils.trackEvent("forget_pwd_second_step", this);
        // The code is sent untrimmed.
        final String string = this.et_code.getText().toString();
        if (TextUtils.isEmpty(string)) {
            DeviceUtil.showToast(R.string.verify_code_empty, this);
            return;
        }
        // Stays disabled until handleVerifyAccountResult or handleVerifyError re-enables it.
        this.disableNextButton();
        String str_type = "";
        switch (this.usertypes) {
            case 0: {
                if (this.cb_select_mobile.isChecked()) {
                    str_type = "mobile";
                    break;
                } else if (this.cb_select_email.isChecked()) {
                    str_type = "email";
                    break;
                }
                break;
            }
            case 1: {
                str_type = "mobile";
                break;
            }
            case 2: {
                str_type = "email";
                break;
            }
        }
        // This response is parsed by VerifyXml2Map, not PasswordXml2Map.
        this.verifyDisposable = UserApi.verifyAccount(this.account, str_type, string).map(VerifyXml2Map::Xml2Map).compose(RxUtils.flowableTransformer()).subscribe(map -> handleVerifyAccountResult(new HashMap<>(map)), throwable -> handleVerifyError(throwable));
    }

    /**
     * CompoundButton.CheckedChangeListener 实现
     */
    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        // Keeps the two boxes mutually exclusive. Checking one while the other is checked unchecks
        // the other, locks the checked box and unlocks the other. The resulting setChecked(false)
        // callback has b false and does nothing. From a state with neither box checked, a box is
        // checked without any locking.
        switch (compoundButton.getId()) {
            case R.id.cb_select_mobile: {
                if (b && this.cb_select_email.isChecked()) {
                    AnalyticsUtils.trackEvent("forget_pwd_second_step_change_account", this);
                    this.cb_select_email.setChecked(false);
                    this.cb_select_mobile.setEnabled(false);
                    this.cb_select_email.setEnabled(true);
                }
            }
            break;
            case R.id.cb_select_email: {
                if (b && this.cb_select_mobile.isChecked()) {
                    AnalyticsUtils.trackEvent("forget_pwd_second_step_change_email", this);
                    this.cb_select_mobile.setChecked(false);
                    this.cb_select_email.setEnabled(false);
                    this.cb_select_mobile.setEnabled(true);
                }
            }
            break;
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_forgetpwd2_back: {
                this.goBack();
            }
            break;
            case R.id.btn_send_code: {
                // The countdown starts before the request and keeps running whatever the send
                // result is.
                this.startCountdown();
                this.sendCode();
            }
            break;
            case R.id.btn_forgetpwd2_next: {
                this.submitVerifyCode();
            }
            break;
        }
    }
}
