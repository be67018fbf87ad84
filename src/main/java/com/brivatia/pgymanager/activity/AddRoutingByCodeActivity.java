/*
 * Collects a router code typed by the user, checks it, and passes it without dashes to a listener
 * registered statically through setCodeListener. On a valid save it sets RESULT_OK, so
 * AddNewRoutingActivity closes as well. Cancel and the clear icon close the screen without a
 * result.
 */
package com.brivatia.pgymanager.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;

import watcher.DashInputWatcher;

public class AddRoutingByCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static so that a listener registered before this activity starts is still seen on save; only
     * one is kept, and each call to setCodeListener replaces it.
     */
    public static CodeListener codeListener;
    public EditText codeInput;

    public interface CodeListener {
        void onCodeEntered(String code);
    }

    public final void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.activity_close_bottom_out);
    }

    public final void bindClickListeners() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.iv_clear).setOnClickListener(this);
    }

    public final void initViews() {
        this.codeInput = findViewById(R.id.edit_code);
        // The watcher is given the same field it is attached to, so it sees every edit to the
        // code.
        DashInputWatcher watcher = new DashInputWatcher(this.codeInput);
        this.codeInput.addTextChangedListener(watcher);
        bindClickListeners();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clear:
                closeActivity();
                return;
            case R.id.btn_cancel:
                closeActivity();
                return;
            case R.id.btn_save:
                String code = this.codeInput.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    showToast(R.string.String_Code_No_Null);
                    return;
                } else if (code.length() < 14) {
                    showToast(R.string.String_Code_Tips);
                    return;
                } else {
                    String codeAp = code.replaceAll("-", "");
                    CodeListener listener = codeListener;
                    if (listener != null) {
                        listener.onCodeEntered(codeAp);
                    }
                    // Set after the listener call, so the caller's onActivityResult sees RESULT_OK
                    // only once the code has been handed on.
                    setResult(RESULT_OK);
                    closeActivity();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stick_by_code);
        initViews();
    }

    public static void setCodeListener(CodeListener listener) {
        codeListener = listener;
    }
}
