/*
 * Confirms a login request that arrived as scanned data. The LoginParams extra supplies a redirect
 * URL and a key. Pressing confirm sends them through UserApi.verifyPassword, together with the
 * account and password read from SPUtils. A loading dialog is shown while the request runs. The
 * reply or error picks a toast, and the screen then closes with an exit animation. The back arrow
 * and cancel close it without a request, and onDestroy disposes the one subscription.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.bean.LoginParams;

import org.json.JSONObject;

import app.dialog.LoadingDialog;
import io.reactivex.disposables.Disposable;
import app.util.AnalyticsUtils;
import com.brivatia.pgymanager.util.SPUtils;
import app.util.RxUtils;
import app.util.UserApi;

public class ScanLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the verify request so onDestroy can dispose it; each confirm tap replaces it with the
     * newest request.
     */
    public Disposable subscription;

    public LoadingDialog loginLoadingDialog;
    public LoginParams mLoginParams;
    public ImageView mIvBack;
    public Button btnConfirm;
    public TextView tvCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_login);
        StatusBarUtil.setColor(this, getResources().getColor(com.zhouyou.http.R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        Intent ii = getIntent();
        mLoginParams = (LoginParams) ii.getSerializableExtra("scan_login_data");
        // finish only schedules the close, so onCreate still goes on to initViews.
        if (null == mLoginParams) {
            finish();
        }

        initViews();
    }

    public final void initViews() {
        mIvBack = findViewById(R.id.iv_back);
        btnConfirm = findViewById(R.id.btn_confirm);
        tvCancel = findViewById(R.id.tv_cancel);
        mIvBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        loginLoadingDialog = new LoadingDialog(this);
        loginLoadingDialog.setTimeout(30000);
        // The dialog's timeout callback is routed to onTimeout below.
        loginLoadingDialog.setListener(this);
        loginLoadingDialog.setMessage(R.string.title_loging2);
    }

    public final void doScanLogin(String gateway, String code) {
        AnalyticsUtils.trackEvent("scan_login", this);
        // Both reads default to an empty string, so a device with no saved login still sends the
        // request with empty values.
        String account = SPUtils.getString("account_usr", "", this);
        String password = SPUtils.getString("account_password", "", this);
        showLoadingDialog();
        subscription = UserApi.verifyPassword(account, password, code, gateway).compose(RxUtils.flowableTransformer()).subscribe((response) -> {
            // The reply is parsed as JSON and optInt returns 0 for a missing code, so a reply
            // without a code field counts as success.
            JSONObject json = new JSONObject(response);
            int resCode = json.optInt("code");
            String message = json.optString("message");
            dismissLoadingDialog();
            // Order of checks: code 0 is success; otherwise the server message is shown if it is
            // non-empty. For example, code 3 with an empty message shows operator_fail.
            if (resCode == 0) {
                showToast(R.string.scan_login_suc);
            } else if (TextUtils.isEmpty(message)) {
                showToast(R.string.operator_fail);
            } else {
                showToast(message);
            }
            // Success and failure both close the screen, so a failed scan login cannot be retried
            // from here.
            exitWithAnimation();
        }, (error) -> {
            showToast(R.string.operator_fail);
            dismissLoadingDialog();
            exitWithAnimation();
        });
    }

    @Override
    public void onBackPressed() {
        exitWithAnimation();
    }

    public final void exitWithAnimation() {
        finish();
        // overridePendingTransition must follow finish to replace the closing transition; 0 means
        // no enter animation for the screen underneath.
        overridePendingTransition(0, R.anim.activity_exit);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            // doScanLogin takes the gateway first, so the redirect URL becomes the gateway and the
            // key becomes the code.
            doScanLogin(mLoginParams.getRedirectUrl(), mLoginParams.getKey());
        } else if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_cancel) {
            AnalyticsUtils.trackEvent("scan_cancel_login", this);
            finish();
        }
    }

    public final void showLoadingDialog() {
        // The isShowing checks make repeated show or dismiss calls do nothing.
        if (null != loginLoadingDialog && !loginLoadingDialog.isShowing()) {
            loginLoadingDialog.show();
        }
    }

    public final void dismissLoadingDialog() {
        if (null != loginLoadingDialog && loginLoadingDialog.isShowing()) {
            loginLoadingDialog.dismissLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the pending verify stops its callbacks from running against the destroyed
        // activity.
        RxUtils.disposeAll(subscription);
    }

    @Override
    public void onTimeout() {
        // Only shows a toast; the subscription is left as is, so a late reply can still close the
        // screen.
        showToast(R.string.error_operator_time_out);
    }
}
