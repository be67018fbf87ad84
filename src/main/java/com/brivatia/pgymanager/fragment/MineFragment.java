/*
 * Runs the settings page: it shows the saved account name, opens the account, more and web-page
 * screens from its rows, and offers an app update. An update check is sent once each time the view
 * is created; its reply stores the target version, download link and update time in fields and
 * shows or hides a new-version badge. The update row later reads those fields, so what it does
 * depends on whether that reply has arrived: until then isupgrade is 0 and the row reports the app
 * is current. A server code of 2006 in the check logs the user out.
 */
package com.brivatia.pgymanager.fragment;

import app.util.DeviceUtil;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.activity.AccountInfoActivity;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MoreActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseFragment;
import com.brivatia.pgymanager.util.DownloadHelper;
import app.util.Md5Utils;
import com.brivatia.pgymanager.util.UserAgentStringRequest;
import com.brivatia.pgymanager.view.CustomDialog;

import org.json.JSONException;
import org.json.JSONObject;

//我的(设置)Fragment
public class MineFragment extends BaseFragment {
    /**
     * Shared single instance, created lazily by getInstance.
     */
    public static MineFragment instance;

    private RelativeLayout rl_my_account;
    private RelativeLayout rl_service_magr;
    private RelativeLayout rl_contact_customer_service;
    private RelativeLayout rl_check_update;
    private RelativeLayout rl_more;

    private TextView tv_mine_account;

    private String updatetime;
    /**
     * 1 from the server means an upgrade exists; it starts at 0, so a pending or failed first
     * check reads as up to date.
     */
    private int isupgrade;
    private String tarVersion;
    private String downloadurl;

    private CustomDialog customDialogUpdate;

    private ImageView iv_new;

    private DownloadHelper helper;

    public synchronized static MineFragment getInstance() {
        if (instance == null) {
            instance = new MineFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        setListener();
        toCheckUpdate();
        return mView;
    }

    //检查版本更新
    private void toCheckUpdate() {
        // Stays null if reading the version name throws; string concatenation then writes the text
        // null into both the hash input and the query.
        String versionName = null;

        try {
            versionName = DeviceUtil.getAppVersionName(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String type = "android";

        // The auth value is Md5Utils.stringMd5 over type, then version, then the fixed suffix
        // literal, with no separators; for version 1.2.0 the hashed text begins android1.2.0.
        String auth = Md5Utils.stringMd5(type + versionName + "UPGRADE_SALT_PLACEHOLDER");

        String url = "https://manager-api.example/upgrade/check?version=" + versionName + "&type=" + type + "&auth=" + auth;

        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        isupgrade = data.getInt("isupgrade");
                        // Only value 1 shows the badge and records the details the update dialog
                        // needs; any other value hides the badge and leaves earlier details in
                        // place.
                        if (isupgrade == 1) {
                            iv_new.setVisibility(View.VISIBLE);
                            tarVersion = data.getString("version");
                            downloadurl = data.getString("downloadurl");
                            updatetime = data.getString("updatetime");
                        } else {
                            iv_new.setVisibility(View.INVISIBLE);
                        }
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
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed check only shows a toast; isupgrade keeps its earlier value, so the
                // update row keeps answering as before.
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();

            }
        };
        // No loading image here; the page stays usable while the check runs.
        UserAgentStringRequest mRequest = new UserAgentStringRequest(StringRequest.Method.GET, url, responseListener, errorListener, context);
        requestQueue.add(mRequest);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //初始化控件
    private void initView() {
        setContent(R.layout.fragment_mine);
        rl_my_account = content.findViewById(R.id.rl_my_account);
        rl_service_magr = content.findViewById(R.id.rl_service_magr);
        rl_contact_customer_service = content.findViewById(R.id.rl_contact_customer_service);
        rl_check_update = content.findViewById(R.id.rl_check_update);
        rl_more = content.findViewById(R.id.rl_more);

        iv_new = content.findViewById(R.id.iv_new);

        tv_mine_account = content.findViewById(R.id.tv_mine_account);
    }

    @Override
    public void onResume() {
        // Runs on every resume, not just at creation, so a change to the stored account name shows
        // when the user comes back to this page; the key is account_usr with a null default.
        tv_mine_account.setText(getSP().getString("account_usr", null));
        super.onResume();
    }

    private void setListener() {
        //我的账户
        rl_my_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account screen; on return, onResume reloads the account name.
                Intent intent = new Intent(getActivity(), AccountInfoActivity.class);
                startActivity(intent);
            }
        });

        //服务管理
        rl_service_magr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The service and contact rows pass a fixed page address to WebViewActivity under
                // the intent_webview_url extra.
                intent.putExtra("intent_webview_url", "https://portal.example/console/service/");
                startActivity(intent);
            }
        });

        //联系客服
        rl_contact_customer_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("intent_webview_url", "https://portal.example/contact/");
                startActivity(intent);
            }
        });

        //更新
        rl_check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission request is asynchronous and uses request code 0; the click goes
                // on without waiting for the user's answer.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
                if (isupgrade == 0) {
                    Toast.makeText(context, R.string.version_is_last, Toast.LENGTH_SHORT).show();
                } else {
                    // The message is built from the stored version and update time; for example,
                    // version 2.1 gives a first line ending V2.1, then a blank line, then the
                    // update_time label followed by the time.
                    String content = "新版本：V" + tarVersion + "\n\n" + getResources().getString(R.string.update_time) + updatetime;
                    // The dialog and its listener are made once; later clicks reshow that same
                    // dialog, whose message is the one built on the first click.
                    if (customDialogUpdate == null) {
                        customDialogUpdate = new CustomDialog(context, content, R.string.update_rightnow, R.string.cancel);
                        customDialogUpdate.setOnConfirmButtonClickListener(new CustomDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnConfirmButtonClick() {
                                try {
                                    // The helper is kept in a field and built from the stored
                                    // downloadurl; if building or starting it throws, a
                                    // download_error toast replaces the downloading one.
                                    helper = new DownloadHelper(context, downloadurl);
                                    helper.start();
                                    Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                                // Dismissed whether the download started or failed.
                                customDialogUpdate.dismiss();
                            }
                        });
                    }
                    customDialogUpdate.show();
                }
            }
        });

        //更多
        rl_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MoreActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }
}
