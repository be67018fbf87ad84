/*
 * Shows the account name stored in shared preferences under "account_usr" and offers logout behind
 * a confirmation dialog. Confirming queues a GET to the logout endpoint on the shared request
 * queue. A successful response clears both stored auth values, calls clearActivity and opens
 * LoginActivity with the "intent_logout" flag set. A network error only shows a toast, so the
 * local session is left as it was.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.util.UserAgentStringRequest;
import com.brivatia.pgymanager.view.CustomDialog;

public class AccountInfoActivity extends BaseActivity {
    private ImageButton fl_back;
    private TextView tv_accountinfo_account;
    private RelativeLayout rl_logout;
    private CustomDialog customDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_account_info);
        initView();
        setListener();
    }

    private void initView() {
        fl_back = findViewById(R.id.fl_back);
        tv_accountinfo_account = findViewById(R.id.tv_accountinfo_account);
        rl_logout = findViewById(R.id.rl_logout);
        // With nothing stored the default is null, and TextView.setText(null) shows empty text
        // instead of failing.
        tv_accountinfo_account.setText(getSP().getString("account_usr", null));
    }

    private void setListener() {
        fl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rl_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its confirm listener are built on the first tap only and reused
                // on later taps, so the listener is never attached twice.
                if (customDialog == null) {
                    customDialog = new CustomDialog(context, R.string.dialog_logout_msg, R.string.confirm, R.string.cancel);
                    customDialog.setOnConfirmButtonClickListener(new CustomDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnConfirmButtonClick() {
                            UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://api.vendor.example/passport/logout", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Any successful HTTP response counts as logged out; the body
                                    // is never read, so local credentials are cleared whatever the
                                    // server returns.
                                    PgymanagerApplication.clearAuth();
                                    PgymanagerApplication.clearTem_pgymgr_auth();
                                    clearActivity();
                                    Intent intent = new Intent(AccountInfoActivity.this, LoginActivity.class);
                                    // The extra tells LoginActivity that it was reached by an
                                    // explicit logout rather than an expired session.
                                    intent.putExtra("intent_logout", true);
                                    startActivity(intent);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On failure nothing local changes and the user stays signed
                                    // in; tapping logout again shows the same reused dialog.
                                    Toast.makeText(context, getResources().getString(R.string.neterror), Toast.LENGTH_SHORT).show();
                                }
                            }, context);
                            requestQueue.add(request);
                            // The dialog closes as soon as the request is queued, before any
                            // answer, so the result arrives later as a screen change or a toast.
                            customDialog.dismiss();
                        }
                    });
                }
                customDialog.show();
            }
        });
    }
}
