/*
 * Full-screen QR scanner that hosts a scan fragment and sorts each result into one of four
 * outcomes. Codes with illegal characters are rejected, device codes go to the static
 * ScanResultCallback, login URLs are exchanged over the network for a redirect and a key that open
 * ScanLoginActivity, and anything else is tried as a URL. Each accepted outcome ends in
 * closeScanner. Rejections show a dialog whose continue button calls resumeScanner so the fragment
 * scans again. The destroyed flag, set in onDestroy, stops a late network reply from showing a
 * dialog or starting the login screen.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.commonui.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.bean.LoginParams;
import com.brivatia.scanqr.ui.BaseScanFragment;

import org.json.JSONException;
import org.json.JSONObject;

import scan.ScanFragmentFactory;

import result.ScanResultListener;

import app.util.DeviceUtil;
import app.util.TokenManager;
import app.util.UserApi;
import app.util.StatusBarUtils;
import app.util.RxUtils;

/**
 * Finishes itself through closeScanner on every exit path, so each close uses the same transition.
 */
public class NewScanQRCodeActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout statusBarLayout;
    /**
     * True when opened from the main page's scan request; it decides whether the "log in first"
     * dialog opens LoginActivity.
     */
    public boolean fromBindDevice;
    /**
     * Read by the network callbacks, which may arrive after the activity has closed.
     */
    public boolean destroyed;

    public BaseScanFragment scanFragment;
    public io.reactivex.disposables.Disposable loginSubscription;

    /**
     * Static, so one receiver is shared by all scanner instances; it stays set until
     * setScanCallback replaces it.
     */
    public static ScanResultCallback scanCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_scan_qrcode);
        // A transparent status bar lets the camera preview run under it, and the top bar is moved
        // down below.
        StatusBarUtils.setStatusBarColor(this, Color.TRANSPARENT);
        initViews();

    }

    public final void initViews() {
        if (getIntent() != null) {
            // Defaults to false when the extra is missing.
            fromBindDevice = getIntent().getBooleanExtra("SCAN_BIND_DEVICE", false);
        }
        destroyed = false;
        statusBarLayout = findViewById(R.id.scan_status_bar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusBarLayout.getLayoutParams();
        // Moves the top bar down by the status bar height so its back button stays clear of the
        // system icons.
        layoutParams.topMargin = StatusBarUtil.getStatusBarHeight(this);
        statusBarLayout.setLayoutParams(layoutParams);
        statusBarLayout.requestLayout();

        findViewById(R.id.scan_back).setOnClickListener(this);
        // scanListener is a field initializer, so it is already assigned when onCreate reaches
        // this line.
        scanFragment = ScanFragmentFactory.getInstance().createFragment(scanListener);
        getSupportFragmentManager().beginTransaction().add(R.id.scan_fragment_container, scanFragment).commit();
    }


    /**
     * Every decoded string goes to handleScanResult, whatever its format.
     */
    public ScanResultListener scanListener = new ScanResultListener() {
        @Override
        public void onResult(String result) {
            handleScanResult(result);
        }
    };

    /**
     * 处理扫码结果
     *
     * @param resultString 扫码结果字符串
     */
    public final void handleScanResult(String resultString) {
        // The illegal-character check comes first, so no later branch sees such input.
        if (DeviceUtil.containsIllegalChar(resultString)) {
            showInvalidCode();
            return;
        }
        // Device codes take precedence over login URLs: they are passed on and the scanner closes,
        // even with no callback registered.
        if (DeviceUtil.isDeviceCode(resultString)) {
            if (null != scanCallback) {
                scanCallback.onScanResult(resultString);
            }
            closeScanner();
            return;
        }
        if (DeviceUtil.isLoginUrl(resultString)) {
            // A missing access token shows the login prompt, which closes the scanner itself, so
            // nothing else happens here.
            if (checkLoggedIn()) {
                if (DeviceUtil.isDeviceCode(resultString)) {
                    if (null != scanCallback) {
                        scanCallback.onScanResult(resultString);
                    }
                    closeScanner();
                } else {
                    processScanCode(resultString);
                }
            }
        } else {
            // Anything that is neither a device code nor a login URL closes the scanner only if it
            // can be opened as a URL; otherwise the user may scan again.
            if (DeviceUtil.tryOpenUrl(resultString, this)) {
                closeScanner();
            } else {
                showInvalidCode();
            }
        }
    }

    /**
     * 检查是否已登录的函数
     *
     * @return 返回是否已登录的布尔值
     */
    public final boolean checkLoggedIn() {
        // 获取本地访问令牌
        String token = TokenManager.getInstance().getAccessToken();

        // 如果令牌不为空，则已登录，返回true
        if (!TextUtils.isEmpty(token)) {
            // A non-empty access token counts as logged in; the token is not validated here.
            return true;
        }
        // Not cancelable by touching outside, so the user must choose; both buttons close the
        // scanner.
        new AlertDialog.Builder(this)
                .setTitle(R.string.scan_login_first_title)
                .setMessage(R.string.scan_login_first_message)
                .setCancelable(false)
                .setPositiveButton(R.string.scan_login_first_ok, (dialog, which) -> {
                    // Opening LoginActivity before finishing keeps the user in the login flow when
                    // the scan came from the main page.
                    if (fromBindDevice) {
                        startActivity(new Intent(this, LoginActivity.class));
                        closeScanner();
                    } else {
                        closeScanner();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    closeScanner();
                })
                .show();
        // Returns at once while the dialog is still showing; the dialog buttons handle what
        // follows.
        return false;
    }

    /**
     * 处理扫码结果
     * @param resultString 扫码结果字符串
     */
    public final void processScanCode(String resultString) {
        // Fetches the scanned login URL; the reply is parsed by handleScanResponse.
        loginSubscription = UserApi.fetchUrl(resultString)
                .compose(RxUtils.flowableTransformer())
                .subscribe(result -> {
                    handleScanResponse(result);
                }, throwable -> {
                    // A failed request after destruction is ignored, so no dialog is shown on a
                    // finished activity.
                    if (!destroyed) {
                        showScanError();
                    }
                });
    }

    /**
     * 处理扫描响应结果
     * @param result 扫描响应结果
     */
    private void handleScanResponse(String result) throws Exception {

        // 判断结果是否为空或者页面已经销毁，直接返回
        if (TextUtils.isEmpty(result) || destroyed) {
            // An empty reply, or one that arrives after destruction, is dropped with no dialog.
            return;
        }

        // Only a reply shaped like {"code":0,"data":{"redirect":"r","key":"k"}} with non-empty
        // redirect and key starts the login screen; every other shape shows the error dialog.
        try {
            // 解析结果为JSONObject对象
            JSONObject object = new JSONObject(result);

            // 判断返回码是否为0，表示成功
            if (object.getInt("code") == 0) {
                // 获取JSONObject中的数据对象
                JSONObject data = object.getJSONObject("data");

                // 获取重定向URL和密钥
                String redirect = data.getString("redirect");
                // getString throws JSONException when "redirect" or "key" is missing, and the
                // catch below turns that into the error dialog.
                String key = data.getString("key");

                // 判断重定向URL和密钥是否为空，不为空则启动登录，否则显示扫描错误
                if (!TextUtils.isEmpty(redirect) && !TextUtils.isEmpty(key)) {
                    startScanLogin(redirect, key);
                } else {
                    showScanError();
                }
            } else {
                // 显示扫描错误
                showScanError();
            }
        } catch (JSONException e) {
            // 捕获JSON解析异常，显示扫描错误
            showScanError();
        }
    }

    /**
     * 显示无效的代码提示，点击确定按钮后重置扫描
     */
    public final void showInvalidCode() {
        // 使用AlertDialog.Builder创建一个对话框
        new AlertDialog.Builder(this)
                .setTitle(R.string.scan_unrecognized_title)
                .setMessage(R.string.scan_unrecognized_message)
                .setCancelable(false)
                .setPositiveButton(R.string.scan_continue, (dialog, which) -> {
                    // 点击确定按钮后重置扫描
                    resumeScanner();
                })
                .show();
    }

    /**
     * 显示扫描错误提示
     */
    public final void showScanError() {
        // 使用AlertDialog.Builder创建一个对话框
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.scan_login_failed_title))
                .setMessage(getString(R.string.scan_login_failed_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.scan_continue), (dialog, which) -> {
                    // 点击确定按钮后重置扫描
                    resumeScanner();
                })
                .setNegativeButton(getString(R.string.scan_cancel), (dialog, which) -> {
                    // 点击取消按钮后关闭扫描
                    closeScanner();
                })
                .show();
    }

    /**
     * 重置扫描
     */
    public final void resumeScanner() {
        // The fragment is created in initViews, so this only skips if scanning was never set up.
        if(scanFragment != null) {
            scanFragment.onScanReset();
        }
    }

    /**
     * 开始扫描登录
     * @param redirect 重定向地址
     * @param key 登录密钥
     */
    public final void startScanLogin(String redirect, String key) {
        // 创建登录参数对象
        LoginParams loginParams = new LoginParams();

        // 设置登录参数对象的重定向地址
        loginParams.setRedirectUrl(redirect);

        // 设置登录参数对象的登录密钥
        loginParams.setKey(key);

        // 创建意图对象，跳转到扫描登录页面
        Intent intent = new Intent(NewScanQRCodeActivity.this, ScanLoginActivity.class);

        // 传递登录参数对象
        intent.putExtra("scan_login_data", loginParams);

        // 启动扫描登录页面
        startActivity(intent);

        // 关闭扫描页面
        closeScanner();
    }

    /**
     * 关闭扫描界面
     */
    public final void closeScanner() {
        // The transition is applied after finish so it animates this activity's exit.
        finish();
        overridePendingTransition(0, 2130772020);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set after the parent's onDestroy, before disposing the request, so a callback that still
        // runs sees the activity as gone.
        destroyed = true;
        // Stops the login-code request so its result is not delivered.
        RxUtils.disposeAll(loginSubscription);
    }

    @Override
    public void onClick(View view) {
        // 获取点击的控件的 id
        int viewId = view.getId();

        // 判断点击的控件是否是返回按钮
        if (viewId == R.id.scan_back) {
            // 关闭当前页面
            closeScanner();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the scanner, with the same exit transition as the back button.
        closeScanner();
    }

    /**
     * 设置扫描回调接口
     * @param callback 扫描回调接口
     */
    public static void setScanCallback(ScanResultCallback callback) {
        // Whatever is set here receives device codes from every later scan until it is replaced.
        scanCallback = callback;
    }

    /**
     * 扫描结果回调接口
     */
    public interface ScanResultCallback {
        /**
         * 扫描结果回调函数
         * @param result 扫描结果字符串
         */
        void onScanResult(String result);
    }
}
