/*
 * First step of password recovery: reads an account name, requests that account's recovery
 * options, and on code 0 passes the parsed response map and the account to ForgetPwd2Activity. The
 * submit button is disabled while the request runs and re-enabled on both the result and the error
 * path. Both the back button and system back close the screen through goBack, which applies the
 * exit animation.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.jaeger.library.StatusBarUtil;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.view.EditTextView;
import com.zhouyou.http.R;

import java.util.HashMap;

import com.brivatia.pgymanager.xml.PasswordXml2Map;
import app.util.AppContext;
import app.util.DeviceUtil;
import com.brivatia.pgymanager.util.DataFormatUtils;
import app.util.AnalyticsUtils;
import app.util.UserApi;
import app.util.RxUtils;
import io.reactivex.disposables.Disposable;

/**
 * 忘记密码步骤 1：输入用户名
 *
 * 职责：
 * - 接收并验证用户输入的用户名
 * - 从服务器获取用户的找回选项（邮箱/手机）
 */
public class ForgetPwd1Activity extends BaseActivity implements View.OnClickListener {

    // 业务数据字段
    public String account;

    // 数据/网络
    public Disposable verifyDisposable;

    // UI 组件字段
    public Button btn_confirm;
    public EditTextView et_forgetpwd_account;
    // ====================================================================
    // 生命周期方法
    // ====================================================================

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd1);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the request so its callbacks do not touch views after destruction.
        RxUtils.disposeAll(this.verifyDisposable);
    }

    @Override
    public void onBackPressed() {
        // Routes system back through goBack to get the same exit animation.
        this.goBack();
    }

    // ====================================================================
    // 初始化相关
    // ====================================================================

    /**
     * 初始化 Views
     */
    public final void initViews() {
        this.et_forgetpwd_account = this.findViewById(R.id.et_forgetpwd_account);
        this.btn_confirm = this.findViewById(R.id.btn_forgetpwd1_confirm);
        Button btn_back = this.findViewById(R.id.btn_forgetpwd1_back);
        this.btn_confirm.setOnClickListener(this);
        btn_back.setOnClickListener(this);
    }

    // ====================================================================
    // 事件方法
    // ====================================================================

    private void handleCheckFindTypeResult(HashMap<String, Object> stringObjectHashMap) throws Exception {
        // A missing or non-numeric code parses as -1 and is treated as failure.
        int code = DataFormatUtils.string2Int((String) stringObjectHashMap.get("code"), -1);
        if (code == 0) {
            // 成功获取找回类型，跳转到下一步
            Intent intent = new Intent(AppContext.getApp(), ForgetPwd2Activity.class);
            // Passes the whole map, including code, to step two, which keeps only its email and
            // mobile entries.
            intent.putExtra("intent_forgetpwd1_pwdinfo", stringObjectHashMap);
            intent.putExtra("intent_forgetpwd1_account", this.account);
            this.startActivity(intent);
            this.overridePendingTransition(2130772019, 0);
        } else {
            this.showToast(R.string.forget_no_recovery_option);
        }
        // Runs after both branches, so the user can retry whether or not options were found.
        this.enableSubmit();
    }

    private void handleRequestError(Throwable throwable) throws Exception {
        this.showToast(R.string.network_error);
        this.enableSubmit();
    }

    public final void goBack() {
        this.finish();
        this.overridePendingTransition(0, 2130772020);
    }

    public final void enableSubmit() {
        this.btn_confirm.setEnabled(true);
        this.btn_confirm.setBackgroundResource(R.drawable.button_circle_color);
    }

    // ====================================================================
    // 业务数据调用方法
    // ====================================================================

    /**
     * 禁用提交按钮
     */
    public final void disableSubmit() {
        this.btn_confirm.setEnabled(false);
        this.btn_confirm.setBackgroundResource(R.drawable.uncheck_btn_style);
    }

    /**
     * 处理提交用户名
     */
    public final void submitAccount() {
        AnalyticsUtils.trackEvent("forget_pwd_first_step", this);
        // Only emptiness is checked, so input made of whitespace is still submitted.
        this.account = this.et_forgetpwd_account.getText().toString();
        if (TextUtils.isEmpty(this.account)) {
            DeviceUtil.showToast(R.string.forget_account_empty, this);
            return;
        }
        // Disabled before the request to block duplicate submissions until a callback re-enables
        // it.
        this.disableSubmit();
        // The XML response is converted by PasswordXml2Map and then copied into a HashMap so it
        // can travel as a Serializable extra.
        this.verifyDisposable = UserApi.getVerifyInfo(this.account).map(PasswordXml2Map::Xml2Map).compose(RxUtils.flowableTransformer()).subscribe(map -> handleCheckFindTypeResult(new HashMap<>(map)), throwable -> handleRequestError(throwable));
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_forgetpwd1_back: {
                this.goBack();
            }
            break;
            case R.id.btn_forgetpwd1_confirm: {
                this.submitAccount();
            }
            break;
        }
    }
}
