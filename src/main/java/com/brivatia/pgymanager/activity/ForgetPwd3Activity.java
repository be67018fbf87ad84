/*
 * Third and last step of a password reset: the user types a new password twice, can switch each
 * field between hidden and shown text, and submits. On submit both fields are checked locally. The
 * account, a token and the password then go to UserApi.resetPassword, and the XML reply is turned
 * into a map. The account and the token-bearing map come from intent extras read in onCreate after
 * the views are bound, so both must be set before any click is handled. The submit button stays
 * disabled while a request is in flight, and either the result handler or the error handler
 * enables it again.
 */
package com.brivatia.pgymanager.activity;

import com.brivatia.pgymanager.xml.VerifyXml2Map;

import android.os.Bundle;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaeger.library.StatusBarUtil;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.view.EditTextView;
import com.zhouyou.http.R;

import java.util.HashMap;

import app.util.DeviceUtil;
import com.brivatia.pgymanager.util.DataFormatUtils;
import app.util.AnalyticsUtils;
import app.util.UserApi;
import app.util.RxUtils;

public class ForgetPwd3Activity extends BaseActivity implements View.OnClickListener {

    public FrameLayout pwdEyeContainer;
    public FrameLayout confirmPwdEyeContainer;
    public Button backButton;
    public Button submitButton;
    public ImageView pwdEyeIcon;
    public ImageView confirmPwdEyeIcon;
    public EditTextView pwdInput;
    public EditTextView confirmPwdInput;
    /**
     * Both flags start false, which matches fields that open hidden; each eye click flips only its
     * own flag.
     */
    public boolean pwdVisible;
    public boolean confirmPwdVisible;
    /**
     * Map passed on from an earlier step; only its "token" entry is read, and only at submit time.
     */
    public HashMap<String, String> pwdInfo;
    public String account;

    /**
     * Each eye icon and its larger container are both routed to onClick; a container click is
     * forwarded to its icon so the toggle logic lives in one case.
     */
    public final void initViews() {
        this.backButton = findViewById(R.id.back_btn);
        this.submitButton = findViewById(R.id.submit_btn);
        this.pwdEyeContainer = findViewById(R.id.pwd_eye_container);
        this.confirmPwdEyeContainer = findViewById(R.id.confirm_pwd_eye_container);
        this.pwdEyeIcon = findViewById(R.id.pwd_eye_img);
        this.confirmPwdEyeIcon = findViewById(R.id.confirm_pwd_eye_img);
        this.pwdInput = findViewById(R.id.register_pwd_edit);
        this.confirmPwdInput = findViewById(R.id.register_confirm_pwd_edit);
        this.backButton.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);
        this.pwdEyeContainer.setOnClickListener(this);
        this.confirmPwdEyeContainer.setOnClickListener(this);
        this.pwdEyeIcon.setOnClickListener(this);
        this.confirmPwdEyeIcon.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd3);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);
        initViews();
        // Runs after initViews; the extras are only needed once submit is pressed.
        readIntentExtras();
    }

    public final void readIntentExtras() {
        this.pwdInfo = (HashMap<String, String>) getIntent().getSerializableExtra("intent_forgetpwd1_pwdinfo2");
        this.account = getIntent().getStringExtra("intent_forgetpwd2_account");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                closeWithAnim();
                return;
            case R.id.confirm_pwd_eye_container:
                // performClick runs the icon's own case below, so tapping the container and
                // tapping the icon behave the same.
                this.confirmPwdEyeIcon.performClick();
                return;
            case R.id.confirm_pwd_eye_img:
                // Flips the flag, then swaps the icon and the input type; Selection puts the caret
                // back at the end of the text because changing the input type can move it.
                this.confirmPwdVisible = !this.confirmPwdVisible;
                if (this.confirmPwdVisible) {
                    this.confirmPwdEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.color_eye));
                    this.confirmPwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Selection.setSelection(this.confirmPwdInput.getText(), this.confirmPwdInput.getText().length());
                    return;
                }
                this.confirmPwdEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.white_eye));
                this.confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Selection.setSelection(this.confirmPwdInput.getText(), this.confirmPwdInput.getText().length());
                return;
            case R.id.pwd_eye_container:
                this.pwdEyeIcon.performClick();
                return;
            case R.id.pwd_eye_img:
                // Same toggle as the confirmation field, but with its own flag, so the two fields
                // switch independently.
                this.pwdVisible = !this.pwdVisible;
                if (this.pwdVisible) {
                    this.pwdEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.color_eye));
                    this.pwdInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    Selection.setSelection(this.pwdInput.getText(), this.pwdInput.getText().length());
                    return;
                }
                this.pwdEyeIcon.setImageDrawable(getResources().getDrawable(R.drawable.white_eye));
                this.pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Selection.setSelection(this.pwdInput.getText(), this.pwdInput.getText().length());
                return;
            case R.id.submit_btn:
                AnalyticsUtils.trackEvent("forget_pwd_third_step", this);
                attemptReset();
                return;
            default:
                return;
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty password,
     * password rule, empty confirmation, the same rule on the confirmation, then mismatch. For
     * example, with account "alice" and password "abc12", length 5 fails the rule before the
     * confirmation is looked at.
     */
    public final void attemptReset() {
        String pwd = this.pwdInput.getText().toString();
        String confirmPwd = this.confirmPwdInput.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            DeviceUtil.showToast(R.string.account_pwd_empty, this);
        } else if (!isValidPassword(pwd, this.account)) {
            DeviceUtil.showToast(R.string.pwd_condition, this);
        } else if (TextUtils.isEmpty(confirmPwd)) {
            DeviceUtil.showToast(R.string.confirm_pwd_empty_hint, this);
        } else if (!isValidPassword(confirmPwd, this.account)) {
            DeviceUtil.showToast(R.string.confirm_pwd_condition, this);
        } else if (!pwd.equals(confirmPwd)) {
            DeviceUtil.showToast(R.string.pwd_not_match, this);
        } else {
            // Disabled before the request so a second tap cannot send a duplicate; both handlers
            // below enable it again.
            disableSubmitButton();
            String strToken = this.pwdInfo.get("token");
            // The reply is parsed by VerifyXml2Map.Xml2Map and passed through
            // RxUtils.flowableTransformer before subscribing; results reach onResetResult and
            // failures reach onResetError.
            UserApi.resetPassword(this.account, strToken, pwd).map(VerifyXml2Map::Xml2Map).compose(RxUtils.flowableTransformer()).subscribe(this::onResetResult, this::onResetError);
        }
    }

    // A password must be 6 to 16 characters long and differ from the account name.
    public final boolean isValidPassword(String pwd, String account) {
        // For example, lengths 6 and 16 pass, while 5 and 17 fail; a password equal to the account
        // fails even when its length is in range.
        return pwd.length() >= 6 && pwd.length() <= 16 && !pwd.equals(account);
    }

    public final void disableSubmitButton() {
        this.submitButton.setEnabled(false);
        this.submitButton.setBackgroundResource(R.drawable.uncheck_btn_style);
    }

    public final void enableSubmitButton() {
        this.submitButton.setEnabled(true);
        this.submitButton.setBackgroundResource(R.drawable.button_circle_color);
    }

    private void onResetResult(HashMap<String, String> map) throws Exception {
        enableSubmitButton();
        // A missing or non-numeric code becomes -1 and so falls through to the generic failure
        // toast.
        int code = DataFormatUtils.string2Int(map.get("code"), -1);
        if (code == 0) {
            showToast(R.string.set_success);
            // On success, app is asked to finish the first and second step activities before this
            // one closes.
            app.finishActivitiesOf(ForgetPwd1Activity.class);
            app.finishActivitiesOf(ForgetPwd2Activity.class);
            closeWithAnim();
        } else if (code == 6016) {
            showToast(R.string.error_black);
        } else {
            showToast(R.string.set_failed);
        }
    }

    /**
     * Any transport or parsing error ends here; the button is enabled again so the user can retry.
     */
    private void onResetError(Throwable throwable) throws Exception {
        enableSubmitButton();
        showToast(R.string.net_error);
    }

    @Override
    public void onBackPressed() {
        closeWithAnim();
    }

    public final void closeWithAnim() {
        finish();
        overridePendingTransition(0, R.anim.no_anim_out);
    }
}
