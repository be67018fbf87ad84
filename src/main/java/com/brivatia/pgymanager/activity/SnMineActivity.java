/*
 * Shows the account page for one device serial number: its serial, its remark name, and entry
 * points for support, update, more settings and logout. onCreate binds the views and wires every
 * click handler. It then queues two Volley requests on the shared requestQueue, one for router
 * info and one for an upgrade check. Their responses arrive later and fill fields that the click
 * handlers read, so remark, isupgrade, tarVersion, updatetime, downloadurl and model_type hold
 * their defaults until then. A response code of 2006 from the router-info or remark requests ends
 * the session by clearing stored auth, calling clearActivity and opening LoginActivity.
 */
package com.brivatia.pgymanager.activity;

import app.util.DeviceUtil;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.util.DownloadHelper;
import app.util.Md5Utils;
import com.brivatia.pgymanager.util.UserAgentStringRequest;
import com.brivatia.pgymanager.view.CustomDialog;
import com.brivatia.pgymanager.view.EditTextCustomDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses context, requestQueue, getSP, setContent and clearActivity, which it inherits from
 * BaseActivity rather than declares.
 */
public class SnMineActivity extends BaseActivity {
    private ImageButton iv_mine_back;
    private RelativeLayout rl_remarks;//备注名称
    private RelativeLayout rl_contact_customer;//联系客服
    private RelativeLayout rl_check_update;//检查更新
    private RelativeLayout rl_more;//更多
    private ImageView iv_new;//new
    private Button btn_logout;//退出登录

    /**
     * All three dialogs are built on the first click and then reused, so each confirm listener is
     * attached only once.
     */
    private EditTextCustomDialog editTextCustomDialogRemark;//自定义对话框
    private CustomDialog customDialogExit;
    private CustomDialog customDialogUpdate;

    private TextView tv_remark;//备注
    private TextView tv_sn;//sn
    /**
     * Last known remark, set from router info and after a successful edit, and used to prefill the
     * edit dialog.
     */
    private String remark;//备注内容
    private String md5;
    /**
     * A value of 0, which is also the default before the check answers, makes the update row
     * report the latest version. Any other value opens the update dialog.
     */
    private int isupgrade;
    /**
     * The target version, update time and download URL are filled only when the check reports
     * isupgrade 1. Otherwise they stay null.
     */
    private String tarVersion;
    private String type;
    private String updatetime;
    private String downloadurl;
    /**
     * Holds the most recently started download and is replaced on each confirm.
     */
    private DownloadHelper helper;
    /**
     * Stays null until router info succeeds and is exposed through getModelType.
     */
    private String model_type=null;
        /**
         * Request code passed to requestPermissions for the storage permission.
         */
        private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_sn_mine);
        // Views must be bound before setListener runs and before any response handler touches
        // iv_new, tv_remark or tv_sn.
        initView();
        setListener();
        // Both requests are asynchronous, so either may complete first.
        getRouterData();
        toCheckUpdate();

    }

    /**
     * Asks the server whether a newer build exists for the installed version name. It records the
     * answer in isupgrade and the version fields and toggles the iv_new badge.
     */
    private void toCheckUpdate() {
        String version = null;
        try {
            // If the lookup throws, version stays null, and string concatenation then sends the
            // text null in both the auth input and the query.
            version = DeviceUtil.getAppVersionName(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String type = "android";
        // auth is the MD5 of type, version and a fixed salt, joined in that order. For version
        // 2.1.0 the hashed input begins with android2.1.0. The version goes into the query
        // unencoded.
        String auth = Md5Utils.stringMd5(type + version + "<checkupgrade-salt>");  //拼接auth字段
        String url = "https://manager.example/upgrade/check?version=" + version + "&type=" + type + "&auth=" + auth;  //拼接url
        UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    //返回状态码
                    int code = jsonObject.getInt("code");
                    // A non-zero code leaves every update field and the badge as they were.
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        isupgrade = data.getInt("isupgrade");//是否升级，1为是，0为否
                        // Only the value 1 stores the target version details. INVISIBLE hides the
                        // badge but keeps its layout space.
                        if (isupgrade == 1) {
                            iv_new.setVisibility(View.VISIBLE);
                            tarVersion = data.getString("version");
                            downloadurl = data.getString("downloadurl");
                            updatetime = data.getString("updatetime");
                        } else {
                            iv_new.setVisibility(View.INVISIBLE);

                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing key is only logged, and fields assigned before
                    // the failing key keep their new values.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only shows a toast, and isupgrade keeps its previous value.
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
            }
        }, context);
        requestQueue.add(request);
    }

    /**
     * Looks up all views by id and shows the serial cached under device_sn until router info
     * replaces it.
     */
    private void initView() {
        iv_mine_back = findViewById(R.id.iv_mine_back);
        iv_new = findViewById(R.id.iv_new);
        rl_remarks = findViewById(R.id.rl_remarks);
        rl_contact_customer = findViewById(R.id.rl_contact_customer);
        rl_check_update = findViewById(R.id.rl_check_update);
        rl_more = findViewById(R.id.rl_more);
        btn_logout = findViewById(R.id.btn_logout);
        tv_sn = findViewById(R.id.tv_sn);//sn
        tv_remark = findViewById(R.id.tv_remark);//备注
        //获得sn
        String sn = getSP().getString("device_sn", null);
        tv_sn.setText(sn);
    }

    /**
     * Only attaches handlers. The requests they send use whatever state the asynchronous responses
     * have filled in by click time.
     */
    private void setListener() {

        //返回键
        iv_mine_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBackPressed so the back button behaves like the system back key.
                SnMineActivity.this.onBackPressed();
            }
        });
        //sn的备注名称
        rl_remarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its confirm listener are created once, and later clicks reuse
                // them.
                if (editTextCustomDialogRemark == null) {
                    editTextCustomDialogRemark = new EditTextCustomDialog(context, R.string.remarks, R.string.confirm, R.string.cancel);
                    editTextCustomDialogRemark.setOnConfirmButtonClickListener(new EditTextCustomDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnConfirmButtonClick() {
                            String url = null;
                            try {
                                // The input is URL-encoded as UTF-8 so spaces and non-ASCII
                                // characters survive in the query. Every Java platform supports
                                // UTF-8, so this catch is not reached for that charset.
                                url = "https://manager.example/device/memo?memo=" + URLEncoder.encode(editTextCustomDialogRemark.getInputText(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        //返回状态码
                                        int code = jsonObject.getInt("code");
                                        if (code == 0) {
                                            Toast.makeText(context, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                            // The text is read from the dialog again here, after
                                            // the server has accepted it, so remark and tv_remark
                                            // change only on success.
                                            remark = editTextCustomDialogRemark.getInputText();
                                            tv_remark.setText(remark);
                                        } else if (code == 1014) {
                                            Toast.makeText(context, R.string.remarks_empty, Toast.LENGTH_SHORT).show();
                                        } else if (code == 1015) {
                                            Toast.makeText(context, R.string.remarks_error, Toast.LENGTH_SHORT).show();
                                        } else if (code == 2006) {
                                            // Ends the session: both stored auth values are
                                            // cleared and clearActivity runs before LoginActivity
                                            // starts.
                                            PgymanagerApplication.clearAuth();
                                            PgymanagerApplication.clearTem_pgymgr_auth();
                                            clearActivity();
                                            Intent intent = new Intent(SnMineActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, R.string.modify_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                                }
                            }, context);
                            requestQueue.add(request);
                            // The dialog closes as soon as the request is queued, before the
                            // server answers.
                            editTextCustomDialogRemark.dismiss();
                        }

                    });
                }
                // The prefill happens after show and only for a non-empty remark. An empty remark
                // leaves whatever text the dialog already holds.
                editTextCustomDialogRemark.show();
                if (!TextUtils.isEmpty(remark)) {
                    editTextCustomDialogRemark.setText(remark);
                }


            }
        });
        //联系客服
        rl_contact_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the support page in WebViewActivity through the intent_webview_url extra.
                Intent intent = new Intent(SnMineActivity.this, WebViewActivity.class);
                intent.putExtra("intent_webview_url", "https://support.example/contact/");
                startActivity(intent);
            }
        });
        //检查更新
        rl_check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the upgrade check answers, isupgrade is still 0 and this branch reports
                // the latest version.
                if (isupgrade == 0) {
                    Toast.makeText(context, R.string.version_is_last, Toast.LENGTH_SHORT).show();
                } else {

                    //先检查下载是否有权限
                    if (ContextCompat.checkSelfPermission(SnMineActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                // requestPermissions returns at once, so the update dialog below is shown in the
                // same click while the permission prompt is pending.
                ActivityCompat.requestPermissions(SnMineActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);

                    }
                    // For tarVersion 2.1.0 the text reads V2.1.0, then a blank line, then the
                    // update_time label followed by updatetime.
                    String msg = "新版本：V" + tarVersion + "\n\n" + getResources().getString(R.string.update_time) + updatetime;
                    // msg is used only when the dialog is first built, and later clicks reuse that
                    // same dialog.
                    if (customDialogUpdate == null) {
                        customDialogUpdate = new CustomDialog(context, msg, R.string.update_rightnow, R.string.cancel);
                        customDialogUpdate.setOnConfirmButtonClickListener(new CustomDialog.OnConfirmButtonClickListener() {
                            @Override
                            public void OnConfirmButtonClick() {
                                try {
                                    // A new DownloadHelper is made on each confirm with the URL
                                    // from the last check. Any exception from it is caught and
                                    // reported as download_error.
                                    helper = new DownloadHelper(context, downloadurl);
                                    helper.start();
                                    Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(context, R.string.download_error, Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                                // Runs on both the success and failure paths, so the dialog always
                                // closes after confirm.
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
                Intent intent = new Intent(SnMineActivity.this, MoreActivity.class);
                startActivity(intent);
            }
        });
        //退出登录
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once, and its confirm sends the logout request.
                if (customDialogExit == null) {
                    customDialogExit = new CustomDialog(context, R.string.dialog_logout_msg, R.string.confirm, R.string.cancel);
                    customDialogExit.setOnConfirmButtonClickListener(new CustomDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnConfirmButtonClick() {
                            UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://manager.example/passport/logout", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    //清除当前登陆用户的信息
                                    PgymanagerApplication.clearAuth();
                                    PgymanagerApplication.clearTem_pgymgr_auth();
                                    // Any response is treated as a completed logout, whatever its
                                    // body or code. The intent_logout extra marks the
                                    // LoginActivity start as coming from logout.
                                    customDialogExit.dismiss();
                                    clearActivity();
                                    Intent intent = new Intent(SnMineActivity.this, LoginActivity.class);
                                    intent.putExtra("intent_logout", true);
                                    startActivity(intent);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On a network error the dialog stays open, so confirm can be
                                    // pressed again.
                                    Toast.makeText(context, getResources().getString(R.string.neterror), Toast.LENGTH_SHORT).show();
                                }
                            }, context);
                            requestQueue.add(request);
                        }
                    });
                }
                customDialogExit.show();
            }
        });

    }

    /**
     * Fetches the router's name, model type and serial, stores the name in remark and the model
     * type in model_type, and shows the name and serial.
     */
    private void getRouterData() {
        UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://manager.example/router-mgr/info", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    remark = data.getString("name");
                    model_type = data.getString("model_type");
                    String sn = data.getString("sn");
                    // An empty name shows - in the view, but remark still holds the empty value,
                    // so the edit dialog is not prefilled.
                    if (!TextUtils.isEmpty(remark)) {
                        tv_remark.setText(remark);
                    }else {
                        tv_remark.setText("-");
                    }
                // The serial from the server replaces the cached device_sn shown by initView.
                tv_sn.setText(sn);
                } else if (code == 2006) {
                    //清除当前登陆用户的信息
                    PgymanagerApplication.clearAuth();
                    PgymanagerApplication.clearTem_pgymgr_auth();
                    clearActivity();
                    Intent intent = new Intent(SnMineActivity.this, LoginActivity.class);
                    startActivity(intent);
                    Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Parse failures are only logged, and fields already assigned keep their values.
                e.printStackTrace();
            }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure leaves the cached serial and any earlier remark on screen.
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
            }
        } , context);
        requestQueue.add(request);
    }

    /**
     * Returns null until getRouterData succeeds, so callers must handle null.
     */
    public String getModelType() {
        return model_type;
    }

}
