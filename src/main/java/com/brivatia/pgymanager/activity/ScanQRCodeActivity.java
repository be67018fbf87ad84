/*
 * Runs a camera QR scanner and routes each decoded text. A result stops the preview and the
 * animation. Login-style codes then need a stored access token and are either closed on or fetched
 * through UserApi, whose JSON reply must carry code 0 plus a redirect and key to open
 * ScanLoginActivity. Other codes go to DeviceUtil.tryOpenUrl, and any that are left show an
 * unrecognized dialog. Scanning starts only after the camera permission callback calls
 * restartScan; error dialogs either call restartScan again or finish the screen.
 */
package com.brivatia.pgymanager.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.bean.LoginParams;
import com.brivatia.pgymanager.camera.CameraPreview;

import permission.PermissionCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.DeviceUtil;
import app.util.RxUtils;
import app.util.TokenManager;
import app.util.UserApi;

public class ScanQRCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares it: initView clears it and onDestroy sets it, and the
     * network reply handlers check it before showing dialogs.
     */
    public static boolean isDestroyed;
    public CameraPreview cameraPreview;
    /**
     * Read from the SCAN_BIND_DEVICE extra; when true, confirming the no-login dialog opens
     * LoginActivity instead of just closing.
     */
    public boolean launchedForBind;
    public io.reactivex.disposables.Disposable loginSubscription;
    public ValueAnimator scanLineAnimator;
    public ImageView backButton;
    /**
     * Becomes true after the first successful camera open, so onResume reopens the preview only if
     * scanning has started before.
     */
    public boolean resumeScan;
    public NewScanQRCodeActivity.ScanResultCallback scanCallback = new NewScanQRCodeActivity.ScanResultCallback() {
        @Override
        public void onScanResult(String result) {
            Log.i("ScanQRCode", "result:" + result);
            // Stopping first closes the camera before any dialog or navigation that
            // handleScanResult may start.
            ScanQRCodeActivity.this.stopScan();
            ScanQRCodeActivity.this.handleScanResult(result);
        }
    };

    private void onNoLoginConfirm(DialogInterface dialog, int which) {
        if (this.launchedForBind) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        finish();
    }

    /**
     * Ignores empty bodies and replies that arrive after onDestroy. A reply with code 0 and a
     * non-empty data.redirect and data.key opens ScanLoginActivity. A non-zero code, an empty
     * field, or a missing key (which makes the JSON getters throw JSONException) shows the retry
     * dialog instead.
     */
    private void handleScanResponse(String result) throws Exception {
        Log.i("ScanQRCode", result);
        if (!TextUtils.isEmpty(result) && !isDestroyed) {
            try {
                JSONObject object = new JSONObject(result);
                if (object.getInt("code") == 0) {
                    JSONObject dataObject = object.getJSONObject("data");
                    String url = dataObject.getString("redirect");
                    String key = dataObject.getString("key");
                    if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(key)) {
                        openScanLogin(url, key);
                        return;
                    }
                }
                showScanError();
            } catch (JSONException e) {
                showScanError();
            }
        }
    }

    public final void closeScanner() {
        finish();
        overridePendingTransition(0, R.anim.activity_close_bottom_out);
    }

    public final void handleScanResult(String code) {
        // Checked in order: login-style codes need a token and then either close the scanner or
        // are fetched; other codes are offered to tryOpenUrl, which finishes the screen when it
        // returns true.
        if (DeviceUtil.isLoginUrl(code)) {
            if (checkLoginState()) {
                if (DeviceUtil.isDeviceCode(code)) {
                    closeScanner();
                } else {
                    requestLogin(code);
                }
            }
        } else if (DeviceUtil.tryOpenUrl(code, this)) {
            finish();
        } else {
            showUnrecognized();
        }
    }

    /**
     * Returns true when an access token is stored; otherwise it shows a dialog whose confirm
     * button goes through onNoLoginConfirm, and the caller does nothing further.
     */
    public final boolean checkLoginState() {
        if (!TextUtils.isEmpty(TokenManager.getInstance().getAccessToken())) {
            return true;
        }
        new AlertDialog.Builder(this).setTitle(R.string.dialog_no_login_title).setMessage(R.string.String_No_Login_Content).setPositiveButton(R.string.String_No_Login_Confirm, (dialog, which) -> ScanQRCodeActivity.this.onNoLoginConfirm(dialog, which)).show();
        return false;
    }

    public final void initView() {
        isDestroyed = false;
        this.cameraPreview = findViewById(R.id.camera_preview);
        this.cameraPreview.setScanCallback(this.scanCallback);
        ImageView scanLine = findViewById(R.id.tv_scan_line);
        this.backButton = findViewById(R.id.iv_back);
        this.backButton.setOnClickListener(this);
        // Built only once, so a repeated initView keeps the same animator; both branches still end
        // by requesting the camera permission.
        if (this.scanLineAnimator == null) {
            // The scan line slides from 0 to dpToPx(280) minus 25 pixels over 3 seconds; if dpToPx
            // returns 840, it travels 815 pixels. Repeat count -1 is INFINITE and mode 2 is
            // REVERSE, so the line moves back and forth until it is cancelled.
            this.scanLineAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", 0.0f, DeviceUtil.dpToPx(280, this) - 25).setDuration(3000L);
            this.scanLineAnimator.setInterpolator(new LinearInterpolator());
            this.scanLineAnimator.setRepeatCount(-1);
            this.scanLineAnimator.setRepeatMode(2);
            requestCameraPermission();
            return;
        }
        requestCameraPermission();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            closeScanner();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        if (getIntent() != null) {
            this.launchedForBind = getIntent().getBooleanExtra("SCAN_BIND_DEVICE", false);
        }
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        RxUtils.disposeAll(this.loginSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.resumeScan) {
            restartScan();
        }
    }

    public final void requestLogin(String code) {
        // The subscription is kept so onDestroy can dispose it; the body goes to
        // handleScanResponse, and any error goes to handleLoginError.
        this.loginSubscription = UserApi.fetchUrl(code).compose(RxUtils.flowableTransformer()).subscribe(response -> this.handleScanResponse(response), error -> this.handleLoginError(error));
    }

    private void handleLoginError(Throwable error) throws Exception {
        if (!isDestroyed) {
            showScanError();
        }
    }

    public final void showCameraError() {
        // Not cancelable, so the only way out is the button, which finishes the activity.
        new AlertDialog.Builder(this).setTitle(R.string.String_Scan_Camera_Permission_Title).setMessage(R.string.String_Scan_Camera_Permission_Msg).setCancelable(false).setPositiveButton(R.string.String_CommonButton_Known, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanQRCodeActivity.this.finish();
            }
        }).show();
    }

    public final void showScanError() {
        // Retry reopens the camera and restarts the animation through restartScan; cancel finishes
        // the screen.
        new AlertDialog.Builder(this).setTitle(getString(R.string.String_QRCode_Login_Fail)).setMessage(getString(R.string.String_Scan_Error_Msg)).setPositiveButton(getString(R.string.String_AppUpdate_Text_Positive_Btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanQRCodeActivity.this.restartScan();
            }
        }).setNegativeButton(getString(R.string.String_CommonButton_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanQRCodeActivity.this.finish();
            }
        }).show();
    }

    public final void showUnrecognized() {
        new AlertDialog.Builder(this).setTitle(R.string.String_Scan_UnRecognize).setMessage(R.string.String_Scan_UnRecognized_Message).setPositiveButton(R.string.String_AppUpdate_Text_Positive_Btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanQRCodeActivity.this.restartScan();
            }
        }).show();
    }

    public final void requestCameraPermission() {
        DeviceUtil.checkCameraPermission(this, new PermissionCallback() {
            @Override
            public void onSuccess() {
                ScanQRCodeActivity.this.restartScan();
            }

            @Override
            public void onDenied() {
                ScanQRCodeActivity.this.showCameraError();
            }
        });
    }

    public final void restartScan() {
        // Only a successful open starts the animation and sets resumeScan; a failed open shows the
        // camera dialog, which ends the activity.
        if (this.cameraPreview.open()) {
            this.resumeScan = true;
            this.scanLineAnimator.start();
            return;
        }
        showCameraError();
    }

    public final void stopScan() {
        // Each field is null-checked, so nothing happens for a field that initView has not
        // assigned yet.
        ValueAnimator valueAnimator = this.scanLineAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        CameraPreview preview = this.cameraPreview;
        if (preview != null) {
            preview.close();
        }
    }

    public final void openScanLogin(String url, String key) {
        LoginParams params = new LoginParams();
        params.setRedirectUrl(url);
        params.setKey(key);
        Intent scanLoginIntent = new Intent(this, ScanLoginActivity.class);
        scanLoginIntent.putExtra("scan_login_data", params);
        startActivity(scanLoginIntent);
        // The scanner is finished after ScanLoginActivity starts, so pressing back from that
        // screen does not return here.
        closeScanner();
    }

    @Override
    public void onBackPressed() {
        closeScanner();
    }
}
