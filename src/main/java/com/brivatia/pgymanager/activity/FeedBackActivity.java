/*
 * Collects free-text feedback and an optional phone number, checks the feedback length locally,
 * and sends both as query parameters of a GET request on the shared request queue. The JSON
 * reply's integer "code" picks the outcome. 0 closes the screen, and 2006 treats the session as
 * expired by clearing stored auth and going to LoginActivity. Any other code shows a failure
 * toast, and transport errors show a network-error toast.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.util.UserAgentStringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {
    private ImageButton fl_back;
    private EditText et_feedback;
    private EditText et_phonenumber;
    private Button btn_commit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_feedback);
        initView();
        setListener();
    }

    private void initView() {
        fl_back = findViewById(R.id.fl_back);
        et_feedback = findViewById(R.id.et_feedback);
        et_phonenumber = findViewById(R.id.et_phonenumber);
        btn_commit = findViewById(R.id.btn_commit);
    }

    private void setListener() {
        fl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = et_feedback.getText().toString();
                String url = null;
                String mobile = et_phonenumber.getText().toString();
                // Feedback shorter than 8 characters never leaves the device; for example "too
                // bad" is 7 characters, so it only shows a toast, while the phone field is not
                // checked at all.
                if (feedback.length() < 8) {
                    Toast.makeText(context, R.string.feedback_error_1, Toast.LENGTH_SHORT).show();
                } else {
                    // An empty phone field drops the mobile parameter instead of sending it blank.
                    if (mobile.isEmpty()) {
                        try {
                            // Encoding as UTF-8 keeps spaces, ampersands and non-ASCII text from
                            // breaking the query string; for example "a b&c" becomes "a+b%26c".
                            url = "https://api.vendor.example/feedback/save" + "?feedback=" + URLEncoder.encode(feedback, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            // Every Java platform must support UTF-8, so in practice this catch
                            // does not run.
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            url = "https://api.vendor.example/feedback/save" + "?feedback=" +
                                    URLEncoder.encode(feedback, "utf-8") + "&mobile=" + URLEncoder.encode(mobile, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // The request is a GET, so the feedback travels in the URL's query string
                    // rather than in a body.
                    UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A body that is not JSON, or has no integer "code", lands in the
                                // JSONException catch below and the user sees no message.
                                int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    Toast.makeText(context, R.string.commit_success, Toast.LENGTH_SHORT).show();
                                    // On success the screen closes as if back were pressed, so the
                                    // typed text is discarded.
                                    onBackPressed();
                                } else if (code == 2006) {
                                    // Same sign-out steps as the logout in AccountInfoActivity,
                                    // but without the "intent_logout" extra and followed by a
                                    // time-out toast.
                                    PgymanagerApplication.clearAuth();
                                    PgymanagerApplication.clearTem_pgymgr_auth();
                                    clearActivity();
                                    Intent intent = new Intent(FeedBackActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, R.string.commit_fail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a transport error the screen and its fields stay as they were, so
                            // the user can tap commit again.
                            Toast.makeText(context, getResources().getString(R.string.neterror), Toast.LENGTH_SHORT).show();
                        }
                    }, context);
                    // Each valid tap queues its own request.
                    requestQueue.add(request);
                }
            }
        });
    }
}
