/*
 * Hosts the app's main web page in a WebView and sets up first startup in a fixed order: a
 * policy-consent popup, then an optional storage and phone permission request, then page loading
 * and an upgrade check. onCreate reads the target URL, wires the views and callbacks, and calls
 * checkPolicyPermission, which leads through checkUpgrade to loadWebContent and setupWebView.
 * After a page finishes loading, handlePageLoaded sends the stored auth token, any pending jump
 * page and the push device token to the page as client events; setAuthToken then schedules a
 * delayed bind route. The eventHandled flag lets only one login, logout, scan or web-message event
 * act until the next onResume clears it. backAction, set by the page or by the loading state,
 * decides what the back key does.
 */
package com.brivatia.pgymanager.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.pgymanager.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.brivatia.pgymanager.application.AppHelper;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseWebViewActivity;
import com.umeng.message.PushAgent;

import java.net.URLEncoder;

import policy.PolicyDialog;
import com.brivatia.commonui.popup.UserPolicyPermissionPopup;

import app.util.DeviceUtil;
import app.util.PermissionPolicy;
import app.util.WechatLoginUtil;
import app.util.UpgradeUtil;
import app.util.PermissionDialogs;
import app.util.TokenManager;
import app.util.AnalyticsUtils;
import app.util.WebPackageManager;
import com.brivatia.pgymanager.util.SPUtils;
import app.util.PushRouter;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.RxUtils;

import permission.PermissionCallback;

import app.bridge.TextCallback;

/**
 * Implements ScanResultCallback so that NewScanQRCodeActivity can hand scanned device codes back
 * through onScanResult; initViews registers the instance statically.
 */
public class MainWebViewActivity extends BaseWebViewActivity implements NewScanQRCodeActivity.ScanResultCallback, TextCallback {
    public static final String TAG = "MainWebViewActivity";
    public WebView mainWebView;
    /**
     * 打开的链接
     */
    public String mainUrl;
    /**
     * The window's content root, looked up only when the policy popup must be shown, and used as
     * the anchor for both the popup and the PolicyDialog.
     */
    public View contentView;
    public PolicyDialog policyDialog;
    public UserPolicyPermissionPopup policyManager;
    /**
     * 标记是否已经设置过本地token
     */
    public boolean sessionHandled;
    /**
     * 处理返回事件
     */
    public String backAction;
    /**
     * Page to open after login, taken from a push or from a stored preference; it is sent to the
     * page once as "pushHandle" and then cleared in memory and in preferences.
     */
    public String jumpPage;
    /**
     * Static, so a single upgrade-check subscription is shared by all instances; it is disposed in
     * onDestroy.
     */
    public static io.reactivex.disposables.Disposable pendingUpgrade;
    public io.reactivex.disposables.Disposable tokenSubscription;
    /**
     * Mirrors the REQUEST_POLICY_PERMISSION preference; it only becomes true when the user agrees
     * in the popup.
     */
    public boolean policyAgreed;
    /**
     * Set by the first login, logout, scan, web-message or timeout event so that repeated bridge
     * calls start at most one screen; onResume sets it back to false.
     */
    public boolean eventHandled = false;
    public PDFView pdfView;
    /**
     * Created with the no-argument constructor, so it runs callbacks on the looper of the thread
     * that builds the activity; it carries both the back-key reset and bindRunnable.
     */
    public Handler delayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_web_view);
        if (getIntent() != null) {
            mainUrl = getIntent().getStringExtra("MAIN_URL");
        }
        // Cleared on each creation so the first page load of this instance pushes the local token
        // again.
        sessionHandled = false;
        initViews();
        // Starts the consent, permission and load chain; nothing loads in the WebView until that
        // chain reaches loadWebContent.
        checkPolicyPermission();
        int statusBarHeight = getStatusBarHeight(MainWebViewActivity.this);
        // The cast requires the web view's parent in the layout to be a RelativeLayout; any other
        // parent throws ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainWebView.getLayoutParams();
        // Pushes the page below the status bar; with a 72 px status bar, web content starts 72 px
        // from the top.
        layoutParams.topMargin = statusBarHeight;
        mainWebView.setLayoutParams(layoutParams);
        mainWebView.requestLayout();
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        //获取状态栏高度的资源id
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        //根据资源ID获取响应的尺寸值
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * 初始化视图
     */
    public final void initViews() {
        // The stored JUMP_PAGE preference is the default, and a non-empty intent extra replaces
        // it.
        jumpPage = SPUtils.getString("JUMP_PAGE", "", this);
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("JUMP_PAGE"))) {
            jumpPage = getIntent().getStringExtra("JUMP_PAGE");
        }
        LogUtils.logInfoTagged(TAG, "page :" + jumpPage);
        ImageView placeholderModel = findViewById(R.id.main_placeholder_image);
        mainWebView = findViewById(R.id.main_web_view);
        pdfView = findViewById(R.id.main_pdf_view);
        View placeholderLayout = findViewById(R.id.main_placeholder_layout);
        // The retry button on the offline placeholder is handled in onClick.
        findViewById(R.id.main_retry).setOnClickListener(this);
        // Static registration: any later scan result goes to whichever instance registered last.
        NewScanQRCodeActivity.setScanCallback(this);
        bindWebView(mainWebView);
        // The placeholder image and layout are handed to the base class, which uses them for
        // showLoading and showPlaceholder.
        setLoadingViews(placeholderModel, placeholderLayout);
        PushRouter.setCallback(this);
    }

    @Override
    public void handleQrScan() {
        super.handleQrScan();
        // Only the first event between two onResume calls opens the scanner; later calls are
        // ignored.
        if (!eventHandled) {
            eventHandled = true;
            requestQrScan();
        }
    }

    @Override
    public void handleQrScanSn() {
        super.handleQrScanSn();
        if (!eventHandled) {
            eventHandled = true;
            requestQrScan();
        }
    }

    /**
     * 请求二维码扫描
     */
    public final void requestQrScan() {
        // The scanner is only started after camera permission is granted; a denial shows the
        // notice dialog instead.
        DeviceUtil.checkCameraPermission(this, new PermissionCallback() {

            @Override
            public void onSuccess() {
                AnalyticsUtils.trackEvent("qrScan", MainWebViewActivity.this);
                Intent intent = new Intent(MainWebViewActivity.this, NewScanQRCodeActivity.class);
                // This extra makes the scanner's "log in first" dialog open LoginActivity rather
                // than just closing.
                intent.putExtra("SCAN_BIND_DEVICE", true);
                startActivity(intent);
                overridePendingTransition(2130772019, 0);
            }

            @Override
            public void onDenied() {
                showConfirmDialog();
            }
        });
    }

    @Override
    public void onWebMessage(String url) {
        super.onWebMessage(url);
        if (!eventHandled) {
            eventHandled = true;
            // The URL from the page opens in a separate OtherWebViewActivity, not in the main
            // WebView.
            Intent intent = new Intent(MainWebViewActivity.this, OtherWebViewActivity.class);
            intent.putExtra("other_url", url);
            startActivity(intent);
        }
    }

    @Override
    public void handleLogin() {
        super.handleLogin();
        LogUtils.logInfoTagged(TAG, "handleLogin>>>>");
        if (!eventHandled) {
            eventHandled = true;
            redirectToLogin();
        }
    }

    @Override
    public void handleLogout() {
        super.handleLogout();
        LogUtils.logInfoTagged(TAG, "handleLogout>>>>");
        if (!eventHandled) {
            eventHandled = true;
            // The page is told to drop its own auth before both token kinds are cleared and the
            // login screen opens.
            clearWebAuth(mainWebView);
            redirectToLogin();
        }
    }

    /**
     * 跳转到登录页面
     */
    public final void redirectToLogin() {
        // Clears both the access tokens and the local auth token, so checkLoggedIn and
        // handlePageLoaded find no token afterwards.
        TokenManager.getInstance().clearTokens();
        TokenManager.getInstance().clearLocalAuthToken();
        Intent intent = new Intent(MainWebViewActivity.this, LoginActivity.class);
        // Marks the login screen as reached through a timeout or logout rather than a normal
        // start.
        intent.putExtra("intent_time_out", true);
        startActivity(intent);
        overridePendingTransition(2130772019, 0);
    }

    /**
     * Handles back button press with appropriate action based on current state.
     */
    public void handleBackPress(String action, WebView webView) {
        // With no WebView there is nothing to navigate back in, so the only choice is the exit
        // dialog.
        if (webView == null) {
            showExitDialog();
        } else {
            // Closing the PDF ends the handling; the next press runs the popup, share or action
            // branch below.
            if (isPdfShowing()) {
                showWebView(webView, pdfView);
                return;
            }
            // Order matters: an open popup is closed first, then a running share is cancelled, and
            // only then does backAction apply.
            if (isPopupShowing()) {
                dismissPopup();
            } else if (isShareRunning()) {
                cancelShare();
            } else if (TextUtils.isEmpty(action)) {
                // An empty action leaves back navigation to the page, which receives a "back"
                // client event.
                sendClientEvent("back");
            } else if (TextUtils.equals(action, "close")) {
                // "close" is set during loading, or sent by the page through onJsEvent, and clears
                // app state without a dialog.
                clearAppState();
            } else {
                // Any other value is treated as a URL and loaded, for example a page-supplied
                // "index.html" target.
                openUrl(webView, action);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware key path in onKeyDown and this callback both go through handleBackPress
        // with the same state.
        handleBackPress(backAction, mainWebView);
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        super.onLoadingChanged(loading);
        // During loading a back press closes the app; when loading stops the action is cleared so
        // back goes to the page.
        backAction = loading ? "close" : "";
        if (loading) {
            showToast(R.string.press_back_again_exit);
            // "close" lasts 2000 ms: a back press within 2 s of the toast clears app state, and a
            // later one falls through to the page's "back" event.
            delayHandler.postDelayed(() -> backAction = "", 2000L);
        }
    }

    /**
     * 设置WebView
     */
    public final void setupWebView() {
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Finishing any page hides the loading view, including pages opened through
                // shouldOverrideUrlLoading.
                dismissLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A new page resets backAction only when online; offline, the placeholder with the
                // retry button is shown instead of the spinner.
                if (NetworkUtils.isNetworkAvailable(MainWebViewActivity.this)) {
                    backAction = "";
                    showLoading();
                } else {
                    showPlaceholder();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                //加载证书异常，展示默认页面
                dismissLoading();
                // A certificate error hides the loading view and shows the offline placeholder, so
                // the retry button becomes the way back.
                showPlaceholder();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Storing the URL lets the retry button reload the page the user last navigated
                // to, not the start URL.
                mainUrl = url;
                loadUrlOrPdf(view, url, pdfView);
                // Returning true stops the WebView from loading the URL itself; loadUrlOrPdf
                // decides whether it goes to the WebView or to the PDF view.
                return true;
            }

        });

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showLoading();
            // The token request only delays the first load: success and error both load the same
            // mainUrl once it settles.
            tokenSubscription = WechatLoginUtil.getAccessToken()
                    .subscribe(token -> {
                        loadUrlOrPdf(mainWebView, mainUrl, pdfView);
                    }, error -> {
                        loadUrlOrPdf(mainWebView, mainUrl, pdfView);
                    });
        } else {
            showPlaceholder();
        }
    }

    /**
     * 检查权限后加载页面
     */
    public final void checkUpgrade() {
        // When the policy says to skip the request, the page loads at once with no dialog.
        if (PermissionPolicy.shouldSkipRequest()) {
            loadWebContent();
        } else {
            long l = SPUtils.getLong("REJECT_PERMISSION", 0L, this.getApplication());
            // A request is only shown again 3 hours (10,800,000 ms) after the last refusal; on a
            // fresh install the stored time is 0, so the check passes.
            boolean mustCheck = System.currentTimeMillis() - l > AlarmManager.INTERVAL_HOUR * 3;
            //距上次拒绝超过3个小时才再次请求权限
            if (PermissionPolicy.shouldRequest() && mustCheck) {
                PermissionDialogs.checkStoragePhonePermissions(this)
                        .subscribe(isOk -> {
                            // Every outcome ends in loadWebContent: a grant, a refusal through
                            // rejectPermission, an error, or skipping the request.
                            if (isOk) {
                                //开启了权限
                                loadWebContent();
                            } else {
                                //拒绝了权限
                                rejectPermission();
                            }
                        }, throwable -> {
                            loadWebContent();
                        });
            } else {
                loadWebContent();
            }
        }
    }

    public final void rejectPermission() {
        // The refusal time drives the 3-hour wait in checkUpgrade.
        SPUtils.putLong("REJECT_PERMISSION", System.currentTimeMillis(), getApplication());
        loadWebContent();
    }

    @Override
    public void handlePageLoaded() {
        super.handlePageLoaded();
        String localAuthToken = TokenManager.getInstance().getLocalAuthToken();
        // The local token is pushed only once per instance through this path; onResume can push it
        // again after a login.
        if (!TextUtils.isEmpty(localAuthToken) && !sessionHandled) {
            sessionHandled = true;
            loadLocalToken(localAuthToken);
        }
        if (!TextUtils.isEmpty(jumpPage)) {
            // The jump page goes to the page with the same "pushHandle" event used by onResult,
            // and is then removed from memory and preferences so it runs once.
            triggerClientEventWithArgs(mainWebView, "pushHandle", jumpPage);
            SPUtils.remove("JUMP_PAGE", this);
            jumpPage = "";
        }
        //向web传入deviceToken
        sendDeviceToken();
    }

    public void sendDeviceToken() {
        // The registration ID comes from the push SDK; while it is empty, nothing is sent and the
        // next page load tries again.
        String deviceToken = PushAgent.getInstance(MainWebViewActivity.this).getRegistrationId();
        if (!TextUtils.isEmpty(deviceToken)) {
            triggerClientEventWithArgs(mainWebView, "setDeviceToken", deviceToken);
        }
    }

    /**
     * 加载页面并检查升级
     */
    public final void loadWebContent() {
        // The WebView is set up before the package and upgrade checks, so page loading does not
        // wait for them.
        setupWebView();
        WebPackageManager.checkWebPackage(getApplicationContext(), true);
        // Only a positive result shows the upgrade dialog; a failed check is only logged.
        pendingUpgrade = UpgradeUtil.checkUpgrade(this).subscribe(isUpgrade -> {
            if (isUpgrade) {
                showDialogIfNeeded();
            }
        }, throwable -> {
            LogUtils.logErrorTagged(TAG, "check upgrade failure for " + throwable.getMessage());
        });
    }

    /**
     * 跳转登录
     */
    @Override
    public void handleSessionTimeout() {
        LogUtils.logInfoTagged(TAG, "handleSessionTimeout>>>>");
        if (!eventHandled) {
            eventHandled = true;
            // The session-expired toast only appears when a local token existed; logout then
            // clears both tokens and opens the login screen.
            if (!TextUtils.isEmpty(TokenManager.getInstance().getLocalAuthToken())) {
                showToast(R.string.session_expired);
            }
            redirectToLogin();
        }
    }

    /**
     * Schedule bind router logic with a delay.
     */
    public Runnable bindRunnable;

    /**
     * Runs only when a pending jump page, the WebView and a local token all exist; otherwise it
     * does nothing and the pending page stays stored.
     */
    public final void scheduleBindRoute() {
        String loginToken = TokenManager.getInstance().getLocalAuthToken();
        String pendingJump = PgymanagerApplication.pendingJumpPage;
        if (!TextUtils.isEmpty(pendingJump) && (mainWebView != null) && !TextUtils.isEmpty(loginToken)) {
            // Replacing the runnable cancels any earlier scheduled run, so repeated token pushes
            // lead to a single bind.
            if (bindRunnable != null) {
                delayHandler.removeCallbacks(bindRunnable);
            }
            bindRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mainWebView != null && !isFinishing()) {
                        try {
                            Uri uri = Uri.parse(pendingJump);
                            String userKey = uri.getHost();
                            String uriUrl = uri.getQuery();
                            // A rejected or failed route shows the unrecognized-code toast and
                            // leaves pendingJumpPage set.
                            if (DeviceUtil.containsIllegalChar(uriUrl)
                                    || DeviceUtil.containsIllegalChar(userKey)) {
                                showToast(R.string.scan_unrecognized_title);
                                return;
                            }
                            triggerClientEventWithArgs(mainWebView, userKey, uriUrl);
                            // Cleared only after the event is sent, so a successful route runs
                            // once.
                            PgymanagerApplication.pendingJumpPage = null;
                        } catch (Exception e) {
                            LogUtils.logErrorTagged(TAG, "processBindRoute error: " + e.getMessage());
                            showToast(R.string.scan_unrecognized_title);
                        }
                    }
                }
            };

            // The 2000 ms delay gives the page time to apply the auth token first; onDestroy
            // removes the runnable if it has not run yet.
            delayHandler.postDelayed(bindRunnable, 2000L);
        }
    }

    /**
     * 将本地X认证token传给Web端进行登录操作
     *
     * @param token x认证令牌
     */
    public void setAuthToken(String token) {
        // An empty token sends nothing to the page, but the bind route is still considered.
        if (!TextUtils.isEmpty(token)) {
            triggerClientEventWithArgs(mainWebView, "setAuth", token);
        }
        // scheduleBindRoute checks the local token again on its own.
        scheduleBindRoute();
    }

    @Override
    public void onResult(String url) {
        // Push routes reach the page as "pushHandle", the same event handlePageLoaded uses for
        // jumpPage.
        triggerClientEventWithArgs(mainWebView, "pushHandle", url);
    }

    public static void cancelDialog(DialogInterface dialogInterface, int i) {
        // Shared by the dialogs as the positive-button action; it only cancels the dialog.
        dialogInterface.cancel();
    }

    /**
     * 即时登录时设置本地缓存token
     *
     * @param token x认证令牌
     */
    public void loadLocalToken(String token) {
        LogUtils.logErrorTagged(TAG, "setLocalStorageToken");
        // Replaces tokenSubscription with each call, so onDestroy disposes only the latest one.
        tokenSubscription = WechatLoginUtil.getAccessToken()
                .subscribe(loadedToken -> {
                    // On success the token is read again from TokenManager, which may hold a newer
                    // value than the argument; on error the argument is used.
                    setAuthToken(TokenManager.getInstance().getLocalAuthToken());

                }, error -> {
                    setAuthToken(token);
                });
    }

    /**
     * 清除WebView认证信息
     *
     * @param webView WebView实例
     */
    public void clearWebAuth(WebView webView) {
        // Sends a "clearAuth" client event with no arguments.
        triggerClientEvent(webView, "clearAuth");
    }

    /**
     * Shows a notice dialog when the camera permission is denied.
     */
    public final void showConfirmDialog() {
        // Not cancelable by touching outside; the single OK button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.camera_permission_denied_title)
                .setMessage(R.string.camera_permission_denied_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> cancelDialog(dialog, which))
                .show();
    }

    @Override
    public void onJsEvent(String js) {
        super.onJsEvent(js);
        // Lets the page control the back key: the value it sends becomes the action
        // handleBackPress uses.
        this.backAction = js;

    }

    /**
     * 检查政策许可权限
     */
    public final void checkPolicyPermission() {
        // A stored true skips the popup and goes straight to checkUpgrade.
        policyAgreed = SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, this);
        if (!policyAgreed) {
            contentView = findViewById(android.R.id.content);
            policyManager = new UserPolicyPermissionPopup(this);
            policyManager.setOnUserPolicyListener(new UserPolicyPermissionPopup.UserPolicyListener() {

                @Override
                public void onAgreePolicy() {
                    policyAgreed = true;
                    SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, MainWebViewActivity.this);
                    // App-wide initialisation only starts after the user has agreed.
                    AppHelper.startInit(MainWebViewActivity.this.getApplication());
                    if (PermissionPolicy.shouldRequest()) {
                        policyDialog = new PolicyDialog(MainWebViewActivity.this);
                        // When the extra permission notice is needed, checkUpgrade waits until
                        // that dialog is dismissed.
                        policyDialog.setOnDismissListener(() -> onPolicyFinished());
                        policyDialog.show(contentView);
                    } else {
                        onPolicyFinished();
                    }
                }

                private void onPolicyFinished() {
                    checkUpgrade();
                }

                @Override
                public void onCancelPolicy() {
                    // Declining offers exit, which clears app state, or going back to the
                    // still-open popup.
                    new AlertDialog.Builder(MainWebViewActivity.this)
                            .setTitle(R.string.policy_decline_title)
                            .setMessage(R.string.policy_decline_message)
                            .setNegativeButton(R.string.exit_app, (dialog, which) -> clearAppState())
                            .setPositiveButton(R.string.go_back, (dialog, which) -> dialog.cancel())
                            .show();
                }

                @Override
                public void openPolicyUrl(boolean isPrivacy) {
                    // The policy text is online, so without a network only a toast appears.
                    if (isNetworkAvailable()) {
                        Intent intent = new Intent(MainWebViewActivity.this, OtherWebViewActivity.class);
                        // isPrivacy chooses which of the two policy pages opens in
                        // OtherWebViewActivity.
                        intent.putExtra("other_url", isPrivacy ? "https://links.example/policy-1" : "https://links.example/policy-2");
                        startActivity(intent);
                    } else {
                        showToast(R.string.no_network);
                    }
                }
            });
            // Posting to the content view shows the popup only after that view is attached and
            // laid out.
            contentView.post(this::showPolicyView);
        } else {
            checkUpgrade();
        }
    }

    public final void showPolicyView() {
        policyManager.show(contentView);
    }

    @Override
    public void onScanResult(String s) {
        if (!TextUtils.isEmpty(s)) {
            // The one-argument URLEncoder.encode uses the platform default charset; for example "a
            // b&c" becomes "a+b%26c".
            String encodedUrl = URLEncoder.encode(s);
            triggerClientEventWithArgs(mainWebView, "bindRouter", encodedUrl);
        } else {
            // An empty scan result only shows a toast; nothing is sent to the page.
            showToast(R.string.scan_empty_result);
        }
    }

    @Override
    public void onPayFinished() {
        super.onPayFinished();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.main_retry) {
            // Offline, retry only shows a toast; online, it reloads the last URL recorded by
            // shouldOverrideUrlLoading.
            if (!NetworkUtils.isNetworkAvailable(MainWebViewActivity.this)) {
                showToast(R.string.network_error);
                return;
            }
            loadUrlOrPdf(mainWebView, mainUrl, pdfView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read once and then cleared below, so a returning login screen causes a
        // single token push.
        if (PgymanagerApplication.mainPageOpened) {
            LogUtils.logInfoTagged(TAG, "LoginSuccess Reload");
            String localAuthToken = TokenManager.getInstance().getLocalAuthToken();
            if (!TextUtils.isEmpty(localAuthToken) && (mainWebView != null)) {
                loadLocalToken(localAuthToken);
            }
        }
        PgymanagerApplication.mainPageOpened = false;

        PgymanagerApplication.isLoggedIn = false;
        PgymanagerApplication.isRunning = false;
        // Resetting the flag lets the next bridge event act again after any screen this activity
        // opened has closed.
        eventHandled = false;
    }

    @Override
    public void onDestroy() {
        // Removes every pending callback, including the backAction reset and bindRunnable, so
        // neither runs after destruction.
        delayHandler.removeCallbacksAndMessages(null);
        bindRunnable = null;
        super.onDestroy();
        RxUtils.disposeAllQuietly(tokenSubscription);
        WebPackageManager.setForeground(false, this);
        // Disposing the static upgrade subscription here also stops a check started by this
        // instance.
        RxUtils.disposeAll(pendingUpgrade);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here means this path, not the framework's default back handling,
        // decides what back does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress(backAction, mainWebView);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示退出对话框
     */
    public final void showExitDialog() {
        // Exit clears app state, and cancel only closes the dialog.
        new AlertDialog.Builder(MainWebViewActivity.this)
                .setTitle(com.mobile.auth.R.string.app_name)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, (dialog, which) -> {
                    clearAppState();
                })
                .setNegativeButton(com.brivatia.commonui.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }
}
