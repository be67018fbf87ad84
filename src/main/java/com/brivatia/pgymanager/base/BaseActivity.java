/*
 * Shared base for the app's screens. onCreate registers each screen with the application object,
 * hands it to TokenInterceptor and prepares a loading dialog; onDestroy closes that dialog and
 * unregisters the screen. Subclasses call the helpers for network checks, toasts, the loading
 * dialog, the keyboard and the upgrade dialog. Older screens call setContent, which also fills
 * requestQueue and rootView. onActivityResult finishes the install-permission round trip that
 * DownloadService starts with request code 1010.
 */
package com.brivatia.pgymanager.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;

import com.jaeger.library.StatusBarUtil;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.download.service.DownloadService;

import app.dialog.LoadingDialog;
import app.dialog.UpdateDialog;
import app.net.TokenInterceptor;
import app.util.DeviceUtil;
import app.util.ToastUtil;
import app.util.UpgradeUtil;

public abstract class BaseActivity extends AppCompatActivity implements LoadingDialog.LoadingListener {
    /**
     * The tag is the application class's simple name, so every subclass shares one tag.
     */
    public static final String TAG = PgymanagerApplication.class.getSimpleName();
    /**
     * Created in onCreate and null until then, which is why showLoading and dismissLoading check
     * for null.
     */
    public LoadingDialog loadingDialog;

    public PgymanagerApplication app;

    /* The older screens' base members. */
    public Context context;
    public RequestQueue requestQueue;
    public ViewGroup rootView;

    /**
     * Returns true when DeviceUtil reports a connection; otherwise shows the network-error toast
     * and returns false, so callers only need to stop on false.
     */
    public boolean isNetworkAvailable() {
        if (DeviceUtil.isNetworkAvailable(this)) {
            return true;
        } else {
            showToast(R.string.the_network_exception_is_checked);
            return false;
        }
    }

    public void showDialogIfNeeded() {
        // The dialog appears only when UpgradeUtil holds upgrade info, and UpgradeUtil is marked
        // as checking before it is shown.
        if (UpgradeUtil.hasUpgradeInfo()) {
            Dialog dialog = new UpdateDialog(this, UpgradeUtil.getDownloadInfo());
            UpgradeUtil.setChecking(true);
            dialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissLoading();
        }
    }

    public void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing without the input service or a view; the view only supplies the window
        // token.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1010 is the request code DownloadService.prepareInstallApk uses to send the user to
        // allow installs from this app; on RESULT_OK the download id it stored is installed.
        if (resultCode == RESULT_OK && requestCode == 1010) {
            DownloadService.installLatestApk(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (PgymanagerApplication) getApplication();
        // The screen is pushed onto the application here and removed again in onDestroy.
        app.pushActivity(this);
        context = this;

        // The interceptor is given whichever screen was created most recently.
        TokenInterceptor.setActivity(this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(R.string.the_loader);
        // The loading dialog times out after 30000 ms, that is 30 seconds.
        loadingDialog.setTimeout(30000);
        StatusBarUtil.setLightMode(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A loading dialog still up closes with its screen.
        dismissLoading();
        // Guarded so destruction still completes when app was never set.
        if (app != null) {
            app.removeActivity(this);
        }
    }

    public void clearAppState() {
        app.exitApp();
    }

    /**
     * exit and clearAppState both end in the application's exitApp.
     */
    public void exit() {
        clearAppState();
    }

    public void clearActivity() {
        app.clearActivity();
    }

    /** The older screens' start: their layout, and the request queue only they use. */
    public void setContent(int layout) {
        requestQueue = PgymanagerApplication.getRequestQueue();
        setContentView(layout);
        // android.R.id.content is the frame that holds the layout just set.
        rootView = findViewById(android.R.id.content);
    }

    public SharedPreferences getSP() {
        return PgymanagerApplication.getSP();
    }

    public void stopLoading() {
        dismissLoading();
    }

    public void showLoading() {
        // Showing is skipped while the dialog is already up, so repeated calls do not show it
        // twice.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void showToast(int messageResId) {
        ToastUtil.show(this, messageResId);
    }

    public void showToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTimeout() {
        showToast(R.string.the_loader_request_time_out);
    }
}
