/*
 * Shows the app-center page, whose two rows each open a web page in WebViewActivity, unless the
 * router reports model X1, in which case a toast shows x1_error_msg instead. The router model is
 * fetched once when the view is created, and model_type stays null until that reply arrives, so
 * taps made before it, or after a failed request, open the web page. A server code of 2006 clears
 * the stored auth and open activities and sends the user to LoginActivity.
 */
package com.brivatia.pgymanager.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseFragment;
import com.brivatia.pgymanager.util.UserAgentStringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCenterFragment extends BaseFragment {
    /**
     * Kept in a static field and filled lazily, so every call to getInstance returns the same
     * fragment.
     */
    private static AppCenterFragment instance;
    private RelativeLayout rl_peanuthull;
    private RelativeLayout rl_sunlogin;
    private String model_type;

    public synchronized static AppCenterFragment getInstance() {
        if (instance == null) {
            instance = new AppCenterFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base view must come first, because initView adds the content into the root frame
        // that super.onCreateView finds.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        setListener();
        getRouterData();
        return view;
    }

    private void initView() {
        setContent(R.layout.fragment_appcenter);
        rl_peanuthull = content.findViewById(R.id.rl_peanuthull);
        rl_sunlogin = content.findViewById(R.id.rl_sunlogin);
    }

    private void setListener() {
        //启动花生壳
        rl_peanuthull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // X1 is compared case-sensitively; any other value, or null, takes the web page
                // branch.
                if (model_type != null && "X1".equals(model_type)) {
                    Toast.makeText(context, R.string.x1_error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("intent_webview_url", "https://box.example/app/hsk");
                    startActivity(intent);
                }
            }
        });

        //启动向日葵
        rl_sunlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model_type != null && "X1".equals(model_type)) {
                    Toast.makeText(context, R.string.x1_error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("intent_webview_url", "https://box.example/app/wakeup");
                    startActivity(intent);
                }
            }
        });
    }

    private void getRouterData() {
        // Hides the content under the loading image until either listener calls stopLoading.
        showLoading();
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 0) {
                        JSONObject data = json.getJSONObject("data");

                        // Stored only for the click handlers; nothing else on the page changes.
                        model_type = data.getString("model_type");
                    } else if (code == 2006) {
                        PgymanagerApplication.clearAuth();
                        PgymanagerApplication.clearTem_pgymgr_auth();
                        clearActivity();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so the loading image is also removed on any other code
                // or on malformed JSON.
                stopLoading();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context,R.string.neterror,Toast.LENGTH_SHORT).show();
                stopLoading();
            }
        };
        // A GET through UserAgentStringRequest, queued on the app-wide queue; the listeners run
        // when Volley delivers the reply.
        UserAgentStringRequest mRequest = new UserAgentStringRequest(Request.Method.GET, "https://manager-api.example/router-mgr/info", responseListener, errorListener,context);
        requestQueue.add(mRequest);
    }
}
