/*
 * Completes a registration that began through WeChat. It reads the mobile number, verification
 * code and WeChat code from the launching Intent, asks for a new password and sends all of them to
 * the register API. onCreate builds the views, which loads the Intent extras first, and then shows
 * an agreement dialog whose negative button closes the screen. The finish button follows the
 * agreement checkbox; tapping it validates the password, shows the loading dialog and subscribes
 * to the register call. On success the WeChat code is posted on the EventBus and the screen
 * closes, and the subscription is disposed in onDestroy.
 */
package com.brivatia.pgymanager.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.view.StatusEditTextView;

import org.greenrobot.eventbus.EventBus;

import app.dialog.ButtonDialog;

import app.util.AnalyticsUtils;
import app.util.DeviceUtil;
import app.util.LoginJson;
import app.util.RxUtils;
import app.util.SecurityUtils;
import app.util.UserApi;

import io.reactivex.disposables.Disposable;

public class WeChatRegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled by initData from the Intent extras; each one is null when the extra is absent.
     */
    public String wechatCode;
    public String verifyCode;
    public String mobile;
    /**
     * Flipped by the tv_jump view and passed to DeviceUtil, so the password field and the eye icon
     * follow it.
     */
    public boolean pwdVisible = false;
    public StatusEditTextView newPwdEtv;
    public ImageView eye;
    /**
     * Keeps the latest register subscription so onDestroy can dispose it; each new attempt
     * replaces it.
     */
    public Disposable disposable;

    /**
     * Ties the finish button to the agreement checkbox: checked enables it with the blue
     * background, unchecked disables it with the disabled background.
     */
    public static void updateButtonState(Button btn, CompoundButton v, boolean isChecked) {
        btn.setEnabled(isChecked);
        btn.setBackgroundResource(isChecked ?
                R.drawable.shape_rect_round_8_solid_blue :
                R.drawable.shape_rect_round_8_solid_disable_regiter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_register);
        // initViews calls initData first, so mobile is already set when the phone text is chosen.
        initViews();
        // Runs on every onCreate, so the dialog appears again each time the activity is created.
        showAgreementDialog();
    }

    public final void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            verifyCode = intent.getStringExtra("verifycode");
            wechatCode = intent.getStringExtra("wechatCode");
            mobile = intent.getStringExtra("mobile");
        }
        // Configures the inherited loading dialog that showLoading later displays during the
        // register call.
        loadingDialog.setMessage(R.string.register_loading);
        loadingDialog.setListener(this);
    }

    public final void initViews() {
        initData();
        TextView phoneTxt = findViewById(R.id.et_wechat_phone_show);
        // A null or empty mobile extra shows the input prompt string instead of a number.
        phoneTxt.setText(TextUtils.isEmpty(mobile)
                ? getString(R.string.register_please_input_phone_number_reg)
                : mobile);

        TextView loginTxt = findViewById(R.id.tv_login);
        loginTxt.setText(R.string.has_had_account);

        Button nextBtn = findViewById(R.id.btn_next);
        nextBtn.setText(R.string.complete);
        newPwdEtv = findViewById(R.id.et_pwd);
        eye = findViewById(R.id.iv_pwd_eye);

        // Until the checkbox is toggled, the button keeps the enabled state the layout gives it.
        CheckBox readBtn = findViewById(R.id.cb_register);
        readBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateButtonState(nextBtn, buttonView, isChecked);
        });

        bindClickListeners(nextBtn);
    }

    public final void bindClickListeners(Button nextBtn) {
        findViewById(R.id.tv_jump).setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.register_description_1).setOnClickListener(this);
        findViewById(R.id.register_description_2).setOnClickListener(this);
    }

    public final void attemptRegister() {
        // Checks run in order and stop at the first failure: network, then an empty trimmed
        // password (toast), then a password that SecurityUtils rejects for this mobile number
        // (toast).
        if (!isNetworkAvailable()) return;
        String newPassword = SecurityUtils.getTrimmedText(newPwdEtv);
        if (TextUtils.isEmpty(newPassword)) {
            showToast(R.string.input_password_hint);
            return;
        }
        if (!SecurityUtils.isValidNewPassword(newPassword, mobile)) {
            showToast(R.string.password_format_wrong);
            return;
        }
        showLoading();
        // mobile is passed as both the first and the third argument. The RxUtils transformer is
        // applied before subscribing, and the result handlers dismiss the loading dialog shown
        // just above.
        disposable = UserApi.registerUserInfo(mobile, newPassword, mobile, verifyCode, wechatCode).compose(RxUtils.flowableTransformer())
                .subscribe(this::onRegisterSuccess, this::onRegisterError);
    }

    private void onRegisterSuccess(String loginJson) throws Exception {
        dismissLoading();
        // Posts the WeChat code string on the default EventBus before closing, so subscribers
        // receive it while this screen finishes.
        EventBus.getDefault().post(wechatCode);
        finish();
    }

    private void onRegisterError(Throwable throwable) throws Exception {
        dismissLoading();
        // Only an ApiException whose message parses to an error field of "parameter/error" shows
        // the password format toast. An ApiException with any other error value, or any other
        // throwable, shows the generic network error toast.
        if (throwable instanceof ApiException) {
            String errorMessage = ((ApiException) throwable).getErrorMsg();
            String errorCode = LoginJson.getJsonString(errorMessage, "error");
            if (TextUtils.equals("parameter/error", errorCode)) {
                showToast(R.string.password_format_wrong);
            } else {
                showToast(R.string.common_net_error);
            }
        } else {
            showToast(R.string.common_net_error);
        }
    }

    private void openUserAgreement() {
        AnalyticsUtils.trackEvent("register_protocol", this);
        Intent intent = new Intent(WeChatRegisterActivity.this, OtherWebViewActivity.class);
        intent.putExtra("other_url", "https://url.example/WZZHbq");
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        AnalyticsUtils.trackEvent("register_protocol", this);
        Intent intent = new Intent(WeChatRegisterActivity.this, OtherWebViewActivity.class);
        intent.putExtra("other_url", "https://url.example/dIXJJr");
        startActivity(intent);
    }

    public final void showAgreementDialog() {
        // The secondary button opens the user agreement page and the primary button opens the
        // privacy policy page, each tracked as register_protocol. The negative button finishes the
        // activity, so declining leaves registration.
        new ButtonDialog(this).setSecondaryListener(this::openUserAgreement)
                .setPrimaryListener(this::openPrivacyPolicy)
                .setNegativeListener(this::onAgreementRejected)
                .show();
    }

    private void onAgreementRejected(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_jump:
                // The flag is flipped before the call so DeviceUtil applies the new state to the
                // field and the eye icon.
                pwdVisible = !pwdVisible;
                DeviceUtil.togglePasswordVisibility(pwdVisible, newPwdEtv, eye);
                break;
            case R.id.btn_next:
                attemptRegister();
                break;
            // Same tracking event and target page as openUserAgreement; the description_2 case
            // below mirrors openPrivacyPolicy.
            case R.id.register_description_1:
                AnalyticsUtils.trackEvent("register_protocol", this);
                Intent userIntent = new Intent(WeChatRegisterActivity.this, OtherWebViewActivity.class);
                userIntent.putExtra("other_url", "https://url.example/WZZHbq");
                startActivity(userIntent);
                break;
            case R.id.register_description_2:
                AnalyticsUtils.trackEvent("register_protocol", this);
                Intent privacyIntent = new Intent(WeChatRegisterActivity.this, OtherWebViewActivity.class);
                privacyIntent.putExtra("other_url", "https://url.example/dIXJJr");
                startActivity(privacyIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops the register callbacks from dismissing dialogs or showing toasts on
        // a destroyed activity.
        RxUtils.disposeAllQuietly(disposable);
    }
}
