/*
 * Binds an external login, identified by wechatCode from the launching intent, to an existing
 * account by asking for that account's password. Submit calls UserApi.registerUser with the
 * bindAccount flag. A FORBIDDEN error opens a dialog that can retry with the flag false.
 * UNAUTHORIZED reports an expired session, and any other error shows a generic failure. A reply
 * with an external nickname counts as success. In bindAccount mode the nickname goes back to the
 * caller as an activity result; otherwise wechatCode is posted on EventBus. The latest request's
 * Disposable is kept in one field and released in onDestroy.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.constants.HttpConstant;
import com.brivatia.pgymanager.view.StatusEditTextView;

import io.reactivex.disposables.Disposable;
import org.greenrobot.eventbus.EventBus;
import app.util.DeviceUtil;
import app.util.LoginJson;
import app.util.LogUtils;
import app.util.RxUtils;
import app.util.SecurityUtils;
import app.util.UserApi;

public class WeChatBindAccoutActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Only the most recent request is held; the force-bind call overwrites the first call's
     * Disposable.
     */
    public Disposable subscription;
    public static final String TAG = "WeChatBindAccoutActivity";

    public String mobile;
    public String wechatCode;
    /**
     * The identity sent with the password; initViews falls back to mobile when the intent gives no
     * account.
     */
    public String account;

    /**
     * Current eye-toggle state, flipped before each call to togglePasswordVisibility.
     */
    public boolean passwordIsVisible;
    public ImageView ivPasswordShow;
    public StatusEditTextView etPasswordInput;
    /**
     * When true, initViews hides two header views, registerUser receives true, and success returns
     * the nickname as a result instead of posting an event.
     */
    public boolean bindAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_chat_bind_account_two);
        Intent intent = getIntent();
        if (intent != null) {
            wechatCode = intent.getStringExtra("wechatCode");
            mobile = intent.getStringExtra("mobile");
            account = intent.getStringExtra("account");
            // If the extra is missing this defaults to false; a null intent leaves the three
            // strings null and the flag false.
            bindAccount = intent.getBooleanExtra("bindAccount", false);
        }
        initViews();
    }

    public final void initViews() {
        TextView tvPhone = findViewById(R.id.tv_phone);
        TextView tvDes = findViewById(R.id.tv_login);
        // A non-empty mobile is shown followed by the phone-tips text; without one the generic
        // bind-phone text is shown.
        tvPhone.setText(TextUtils.isEmpty(mobile) ? getString(R.string.wechat_bind_phone) : mobile + getString(R.string.wechat_bind_phone_tips));
        tvDes.setText(R.string.wechat_has_bind_phone);
        if (TextUtils.isEmpty(account)) {
            account = mobile;
        }

        Button BindMobile = findViewById(R.id.btn_bind_mobile);
        BindMobile.setText(R.string.wechat_bind_right_now);

        if (bindAccount) {
            findViewById(R.id.tv_spr).setVisibility(View.GONE);
            findViewById(R.id.tv_title_3).setVisibility(View.GONE);
        }

        etPasswordInput = findViewById(R.id.et_password_input);
        ivPasswordShow = findViewById(R.id.iv_password_show);
        // loadingDialog is inherited from BaseActivity, so this screen shares that dialog and
        // routes its callbacks to this activity.
        loadingDialog.setMessage(R.string.dialog_title_loging5);
        loadingDialog.setListener(this);
        // 设置按钮监听
        initClickListeners(BindMobile);
    }

    public final void initClickListeners(Button bindMobile) {
        findViewById(R.id.tv_oversea_tips).setOnClickListener(this);
        findViewById(R.id.fl_password_show).setOnClickListener(this);
        bindMobile.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_oversea_tips:
                Intent in = new Intent();
                int sdkVersion = android.os.Build.VERSION.SDK_INT;
                // Greater than 27 means API 28 and up; on older versions the intent carries no
                // flags.
                if (sdkVersion > 27) {
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                in.setClass(this, OtherWebViewActivity.class);
                in.putExtra("other_url", "https://url.vendor.example/qqqWdc");
                startActivity(in);
                break;
            case R.id.fl_password_show:
                passwordIsVisible = !passwordIsVisible;
                // The flag is flipped first, so the helper gets the new state: the first tap
                // passes true.
                DeviceUtil.togglePasswordVisibility(passwordIsVisible, etPasswordInput, ivPasswordShow);
                break;
            case R.id.btn_bind_mobile:
                submitBind();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    public final void submitBind() {
        // Stops without a request when the base class reports no network.
        if (!isNetworkAvailable()) {
            return;
        }
        String password = SecurityUtils.getTrimmedText(etPasswordInput);
        // An empty password returns before any loading dialog is shown or request is sent.
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.password_not_empty);
            return;
        }

        if (bindAccount) {
            requestBindAccount(password, true);
        } else {
            requestBindAccount(password, false);
        }
    }


    /**
     * The last argument is passed straight to registerUser. The error lambda captures password, so
     * a FORBIDDEN reply can hand it to the force-bind dialog.
     */
    public final void requestBindAccount(final String password, boolean b) {
        showLoading();
        subscription = UserApi.registerUser(account, password, wechatCode, b)
                .compose(RxUtils.flowableTransformer())
                .subscribe(response -> {
                    dismissLoading();
                    LogUtils.logInfoTagged(TAG,"requestBindAccount response : "+ response);
                    handleBindResponse(response);
                }, error -> {
                    dismissLoading();
                    // Only an ApiException carries an error code; any other throwable falls
                    // through to the generic bind_failed toast.
                    if (error instanceof ApiException) {
                        ApiException apiException = (ApiException) error;
                        int errorCode = apiException.getErrorCode();
                        // FORBIDDEN is the one code that asks the user to confirm a forced bind
                        // instead of failing outright.
                        if (HttpConstant.FORBIDDEN == errorCode) {
                            showForceBindDialog(password);
                        } else if (HttpConstant.UNAUTHORIZED == errorCode) {
                            showToast(R.string.scan_session_expire);
                        } else {
                            showToast(R.string.bind_failed);
                        }
                    } else {
                        showToast(R.string.bind_failed);
                    }
                });
    }


    /**
     * Makes the same call as requestBindAccount but always passes false and has no FORBIDDEN
     * branch. A second refusal therefore ends in bind_failed and does not reopen the dialog.
     */
    public final void requestForceBind(final String password) {
        showLoading();
        subscription = UserApi.registerUser(account, password, wechatCode, false)
                .compose(RxUtils.flowableTransformer())
                .subscribe(response -> {
                    dismissLoading();
                    LogUtils.logInfoTagged(TAG,"requestBindAccount response : "+ response);
                    handleBindResponse(response);
                }, error -> {
                    dismissLoading();
                    if (error instanceof ApiException) {
                        ApiException apiException = (ApiException) error;
                        int errorCode = apiException.getErrorCode();
                        if (HttpConstant.UNAUTHORIZED == errorCode) {
                            showToast(R.string.scan_session_expire);
                        } else {
                            showToast(R.string.bind_failed);
                        }
                    } else {
                        showToast(R.string.bind_failed);
                    }
                });
    }

    public final void finishWithNick(String nickname) {
        Intent intent = new Intent();
        intent.putExtra("nick", nickname);
        // setResult has to come before finish, so the caller receives RESULT_OK with the nick
        // extra.
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void onBindSuccess(String nickname) {
        if (bindAccount) {
            finishWithNick(nickname);
        } else {
            // The event is the bare wechatCode String, so EventBus delivers it to subscribers
            // registered for String.
            EventBus.getDefault().post(wechatCode);
            finish();
        }
    }

    public final void handleBindResponse(String response) {
        // An empty or missing external nick counts as failure even when the request itself
        // succeeded.
        String external_nick = LoginJson.getExternalNick(response);
        if (!TextUtils.isEmpty(external_nick)) {
            onBindSuccess(external_nick);
        } else {
            showToast(R.string.bind_failed);
        }
    }


    public final void showForceBindDialog(final String password) {
        // The dialog cannot be cancelled by touching outside it, so the user must choose yes or
        // cancel. Cancel does nothing and leaves the screen open for another attempt.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_tip)
                .setMessage(R.string.wechat_is_bind_phone)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    requestForceBind(password);
                })
                .setNegativeButton(com.brivatia.commonui.R.string.cancel, (dialog, which) -> {

                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the latest request so its callbacks do not act on the finished screen.
        RxUtils.disposeAllQuietly(subscription);
    }

}
