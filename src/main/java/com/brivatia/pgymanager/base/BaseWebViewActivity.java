/*
 * Hosts a web page in a WebView and turns the messages its JavaScript bridge and chrome client
 * post to one main-thread Handler into actions: login, payment, sharing, file picking, QR scanning
 * and navigation. attachWebView connects the bridge and chrome client to that handler, so onCreate
 * has to run before bindWebView. Pages open through loadUrlOrPdf. Trusted hosts get a bearer-token
 * header, and URLs ending in .pdf are downloaded and shown in a PDF view, falling back to the
 * WebView if that fails. The shared loading flag keeps the spinner up while a PDF downloads, and
 * the page learns of payment and share results through its triggerClientEvent function.
 */
package com.brivatia.pgymanager.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brivatia.pgymanager.constants.HttpConstant;
import com.github.barteksc.pdfviewer.PDFView;
import com.brivatia.commonui.R;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.activity.PrivacySettingActivity;
import com.brivatia.pgymanager.activity.WeChatBindAccoutActivity;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.bean.PayInfo;
import com.brivatia.pgymanager.bean.UploadFileParams;

import app.bridge.JsBridge;
import app.bridge.ResultCallback;
import callback.PayCallback;
import app.dialog.LoadingDialog;
import app.download.ApkDownloader;
import app.util.AliPayUtil;
import app.util.AnalyticsUtils;
import com.brivatia.pgymanager.util.SPUtils;
import app.util.DeviceUtil;
import com.brivatia.pgymanager.util.FileUtils;
import com.brivatia.pgymanager.util.HandlerWhatCode;
import app.util.LogUtils;
import app.util.LoginJson;
import app.util.NetworkUtils;
import app.util.PermissionDialogs;
import app.util.ResourceUtils;
import app.util.RxUtils;
import app.util.SharePopup;
import app.util.TokenManager;
import app.util.UserApi;
import app.util.WebPackageManager;
import app.util.WebViewUtils;
import app.util.WechatLoginUtil;
import app.util.WxPayUtils;
import io.reactivex.Flowable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses call setLoadingViews and bindWebView after super.onCreate, because both rely on the
 * animation and handler created there. They override the empty hooks to react to bridge messages.
 */
public abstract class BaseWebViewActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "BaseWebViewActivity";
    /**
     * Created lazily in share and given this activity's handler, so share outcomes come back as
     * SHARE_SUC, SHARE_CANCEL or SHARE_FAIL messages.
     */
    public SharePopup shareHelper;
    /**
     * Built on the main looper in onCreate. The bridge and chrome client post here, so every hook
     * below runs on the UI thread.
     */
    public Handler handler;
    /**
     * The full-screen payment-method popup built by initPopup. Handler message 1 shows it, and the
     * cancel row or onDestroy dismisses it.
     */
    public PopupWindow popupWindow;
    public View popupView;
    /**
     * Shared by the login and payment flows. Its 30 second timeout ends in onTimeout.
     */
    public LoadingDialog progressDialog;
    /**
     * Holds the most recent login request. Each new login call overwrites it, and onDestroy
     * disposes it.
     */
    public io.reactivex.disposables.Disposable requestSubscription;
    /**
     * paySn and payId are set by handler message 1 and read by onClick when the user picks a
     * payment method.
     */
    public String paySn;
    public String payId;
    /**
     * Filled from SPUtils in loadAccountAndLogin and reused by both login requests.
     */
    public String account;
    public String password;
    /**
     * True after renderPdfStream; fallbackToWebView and showWebView set it back to false.
     */
    public boolean pdfShowing;
    public WebView webView;
    public View placeholderView;
    public ImageView loadingImage;
    /**
     * True only while a PDF download is pending. While it is set, dismissLoading returns without
     * changing anything, so it must be cleared before the spinner can hide.
     */
    public boolean loading;
    public AnimationDrawable loadingAnimation;
    /**
     * Single-Uri upload callback from handler message 1001. onActivityResult answers it for
     * request 9.
     */
    public ValueCallback<Uri> uploadMessage;
    /**
     * Multi-Uri callback from handler message 1002. onActivityResult answers it for request 10,
     * and only one can be pending at a time.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public io.reactivex.disposables.Disposable pdfSubscription;

    /**
     * Host suffixes checked by isTrustedUrl. Only URLs whose host equals one of these, or is a
     * subdomain of one, are loaded with the access token.
     */
    public static final String[] TRUSTED_DOMAINS = {
            "brivatia.com",
            "orayimg.com",
            "aweray.com",
            "awerayimg.com",
            "xrk.top",
            "xrk.host",
            "sdwans.net",
            "pgybox.com",
            "oraybox.com"
    };

    /**
     * Hook for handler message 16, which passes the Boolean payload.
     */
    public void onLoadingChanged(boolean loading) {
        // do nothing: default implement.
    }

    public void handleLogin() {
        LogUtils.logInfoTagged(TAG, "handleLogin");
    }

    public void handlePageLoaded() {
        LogUtils.logInfoTagged(TAG, "pageLoaded");
    }

    public void handleQrScan() {
        LogUtils.logInfoTagged(TAG, "handleQrScan");
    }

    public void handleQrScanSn() {
        LogUtils.logInfoTagged(TAG, "handleQrScanGetSn");
    }

    /**
     * Besides logging, this clears the stored paid-user flag. An override that skips super leaves
     * that flag set, and switchToMainActivity relies on this method to clear it.
     */
    public void handleLogout() {
        LogUtils.logInfoTagged(TAG, "handleLogout");
        SPUtils.putBoolean("is_paid_user", false, this);
    }

    public void handleSessionTimeout() {
        LogUtils.logInfoTagged(TAG, "handleSessionTimeout");
    }

    /**
     * Hook for handler message 1003, which carries the scan result string.
     */
    public void handleQrScanResult(String result) {
    }


    /**
     * Hook for handler message 6.
     */
    public void onJsEvent(String eventString) {
    }

    /**
     * Hook for handler message 5.
     */
    public void onNavEvent(String args) {
    }

    /**
     * Hook for handler message 4.
     */
    public void onWebMessage(String message) {
    }

    public void onLoginFinished() {
        // do nothing: default implement.
    }

    public void onPayFinished() {
        // do nothing: default implement.
    }

    /**
     * Does nothing if either view is null. Otherwise it configures vertical swiping starting at
     * page 0 and swaps visibility straight away, before rendering finishes. The spinner stays up
     * until the first page-change callback clears loading.
     */
    public final void renderPdfStream(InputStream inputStream, PDFView mPdf, WebView mWebView) {
        if ((mWebView == null) || (mPdf == null)) {
            return;
        }

        mPdf.fromStream(inputStream)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onPageChange((page, pageCount) -> {
                    // Page callbacks and render errors are routed to the two private handlers
                    // below.
                    onPdfPageChanged(page, pageCount);
                })
                .onError((Throwable e) -> {
                    onPdfLoadError(mPdf, mWebView, e);
                })
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .load();

        // Set before the document has rendered, so isPdfShowing reports true even while loading is
        // still underway.
        this.pdfShowing = true;
        mWebView.setVisibility(View.INVISIBLE);
        mPdf.setVisibility(View.VISIBLE);
    }

    /**
     * The first page change means the document is on screen. loading is cleared first because
     * dismissLoading ignores calls while it is true.
     */
    private void onPdfPageChanged(int page, float pageCount) {
        this.loading = false;
        dismissLoading();
    }

    /**
     * Any render error from the PDF library sends the user back to the WebView.
     */
    private void onPdfLoadError(PDFView mPdf, WebView mWebView, Throwable e) {
        fallbackToWebView(mPdf, mWebView);
    }

    /**
     * Success consumer of pdfSubscription: the downloaded stream goes straight to the renderer.
     */
    private void onPdfStreamReady(PDFView mPdf, WebView mWebView, InputStream inputStream)
            throws Exception {
        renderPdfStream(inputStream, mPdf, mWebView);
    }

    /**
     * Error consumer of pdfSubscription: a failed download shows the WebView again.
     */
    private void onPdfStreamError(PDFView mPdf, WebView mWebView, Throwable e)
            throws Exception {
        fallbackToWebView(mPdf, mWebView);
    }

    /**
     * Clears pdfShowing and loading before dismissLoading, because otherwise the early return
     * would leave the spinner running. The PDF view is set to GONE, so it no longer takes up
     * layout space.
     */
    public final void fallbackToWebView(PDFView mPdf, WebView mWebView) {
        if ((mWebView == null) || (mPdf == null)) {
            return;
        }

        this.pdfShowing = false;
        this.loading = false;

        dismissLoading();

        mWebView.setVisibility(View.VISIBLE);
        mPdf.setVisibility(View.GONE);
    }

    /**
     * Success consumer for loginWithCredentials. It closes the progress dialog, then passes the
     * response on.
     */
    private void onLoginSuccess(String authToken)
            throws Exception {
        dismissProgressDialog();
        handleAuthToken(authToken);
    }

    /**
     * Pulls a value out of the login response with LoginJson.getExternalNick. A non-empty value
     * reloads the page; an empty one shows the server-error toast.
     */
    public final void handleAuthToken(String authToken) {
        String accessToken = LoginJson.getExternalNick(authToken);
        if (!TextUtils.isEmpty(accessToken)) {
            reloadWebView(accessToken);
        } else {
            showToast(R.string.server_error);
        }
    }

    /**
     * Reloads whatever page the WebView currently holds; the argument plays no part in the reload.
     */
    public final void reloadWebView(String accessToken) {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Only an ApiException whose code equals HttpConstant.UNAUTHORIZED shows the temporary-ban
     * toast. Other API codes and non-API failures, such as network errors, all show the
     * server-error toast.
     */
    private void onLoginError(Throwable e)
            throws Exception {
        dismissProgressDialog();
        if (e instanceof ApiException) {
            int code = ((ApiException) e).getErrorCode();
            if (HttpConstant.UNAUTHORIZED == code) {
                showToast(R.string.temporarily_banned);
            } else {
                showToast(R.string.server_error);
            }

        } else {
            showToast(R.string.server_error);
        }
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The payment popup is built before the handler exists, so message 1 always has a popup to
        // show.
        initPopup();
        // The same AnimationDrawable is later set as the loading image background in
        // setLoadingViews, and showLoading and dismissLoading start and stop it.
        loadingAnimation = (AnimationDrawable) ResourceUtils.getDrawable(R.drawable.anim_loading);

        progressDialog = new LoadingDialog(this);
        // 30 * 1000 = 30000 ms. When it expires, the listener set below receives onTimeout.
        progressDialog.setTimeout(30 * 1000);
        progressDialog.setMessage(R.string.login_verification_message);
        progressDialog.setListener(this);
        // Dispatches on msg.what. The payload type each case casts msg.obj to has to match what
        // the poster sends, and codes with no case are ignored.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Stores the payment identifiers before showing the popup, because onClick
                        // reads paySn and payId once the user picks a method.
                        PayInfo paySnInfo = (PayInfo) msg.obj;
                        paySn = paySnInfo.getSn();
                        payId = paySnInfo.getPayId();
                        if (popupWindow != null) {
                            popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
                        }
                        break;
                    case 2:
                        showToast(R.string.weixin_pay_error);
                        break;
                    case 3:
                        String link = (String) msg.obj;
                        // Message 3 hands the link to DeviceUtil.openUrl instead of loading it in
                        // this WebView.
                        DeviceUtil.openUrl(link, BaseWebViewActivity.this);
                        break;
                    case 4:
                        String message = (String) msg.obj;
                        onWebMessage(message);
                        break;
                    case 5:
                        String args = (String) msg.obj;
                        onNavEvent(args);
                        break;
                    case 6:
                        String eventString = (String) msg.obj;
                        onJsEvent(eventString);
                        break;
                    case 7:
                        handleLogin();
                        break;
                    case 8:
                        handleSessionTimeout();
                        break;
                    case 9:
                        // The analytics event is recorded before the phone permission request,
                        // whatever its outcome.
                        AnalyticsUtils.trackEvent("call_tel", BaseWebViewActivity.this);
                        String mobile = (String) msg.obj;
                        PermissionDialogs.requestCallPhonePermission(mobile, BaseWebViewActivity.this);
                        break;
                    case 10:
                        handleQrScan();
                        break;
                    case 11:
                        handleQrScanSn();
                        break;
                    case 12:
                        handleLogout();
                        break;
                    case 13:
                        onLoginFinished();
                        break;
                    case 14:
                        showToast(R.string.invalid_request_data);
                        break;
                    case 15:
                        onPayFinished();
                        break;
                    case 16:
                        Boolean loading = (Boolean) msg.obj;
                        onLoadingChanged(loading);
                        break;
                    case 17:
                        String name = (String) msg.obj;
                        openDandelion(name);
                        break;
                    case 18:
                        Object obj = msg.obj;
                        // Only HashMap payloads reach share; any other or null payload is dropped
                        // silently.
                        if ((obj != null) && (obj instanceof HashMap)) {
                            HashMap<String, String> shareParams = (HashMap<String, String>) obj;
                            share(shareParams);
                        }
                        break;
                    case 19:
                        String notice = (String) msg.obj;
                        onNotify(notice);
                        break;
                    case 20:
                        String nick = (String) msg.obj;
                        // The payload is a JSON string. Only its account field is passed on to
                        // start the login flow.
                        loadAccountAndLogin(LoginJson.getJsonString(nick, "account"));
                        break;
                    case 21:
                        switchToMainActivity();
                        break;
                    case 22:
                        handlePageLoaded();
                        break;
                    case 23:
                        openPrivacySettings();
                        break;
                    // These three codes come from the SharePopup created in share, because it was
                    // given this handler.
                    case HandlerWhatCode.SHARE_SUC:
                        onShareSuccess();
                        break;
                    case HandlerWhatCode.SHARE_CANCEL:
                        onShareCancelled();
                        break;
                    case HandlerWhatCode.SHARE_FAIL:
                        showNotice();
                        break;
                    case 1001:
                        // Single-file upload path: the callback is stored and answered later in
                        // onActivityResult for request 9.
                        uploadMessage = (ValueCallback<Uri>) msg.obj;
                        if (uploadMessage != null) {
                            pickFile();
                        }
                        break;
                    case 1002:
                        // An older pending callback is answered with null first, so it does not
                        // stay open when the new request replaces it.
                        if (BaseWebViewActivity.this.filePathCallback != null) {
                            BaseWebViewActivity.this.filePathCallback.onReceiveValue(null);
                            BaseWebViewActivity.this.filePathCallback = null;
                        }
                        UploadFileParams uploadFileParams = (UploadFileParams) msg.obj;
                        // The chooser opens only when the params and the callback are both
                        // present; otherwise the request is dropped after the old callback is
                        // cleared.
                        if (uploadFileParams != null && uploadFileParams.getFileChooserParams() != null && uploadFileParams.getFilePathCallback() != null) {
                            BaseWebViewActivity.this.filePathCallback = uploadFileParams.getFilePathCallback();
                            launchFileChooser(uploadFileParams.getFileChooserParams());
                        }
                        break;
                    case 1003:
                        String result = (String) msg.obj;
                        handleQrScanResult(result);
                        break;
                }
            }
        };
    }

    /**
     * Launches the WebView-built chooser intent with request code 10. If no app can handle it, the
     * callback is answered with null and cleared straight away.
     */
    public final void launchFileChooser(WebChromeClient.FileChooserParams fileChooserParamsv) {
        Intent intent = fileChooserParamsv.createIntent();
        try {
            startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException e) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Opens any openable content of any MIME type through a system chooser. The result returns
     * under request code 9.
     */
    public final void pickFile() {
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooserIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(chooserIntent, "File Browser"), 9);
    }

    /**
     * Inflates the payment popup and routes its WeChat, Alipay and cancel rows to onClick. It is
     * full screen and focusable, and touches outside it do not close it, so the cancel row is the
     * user's way out.
     */
    public final void initPopup() {
        popupView = View.inflate(this, R.layout.popup_pay, null);

        RelativeLayout weixinPay = popupView.findViewById(R.id.rl_pay_weixin);
        RelativeLayout aliPay = popupView.findViewById(R.id.rl_pay_alipay);
        LinearLayout cancel = popupView.findViewById(R.id.ll_cancel);
        weixinPay.setOnClickListener(this);
        aliPay.setOnClickListener(this);
        cancel.setOnClickListener(this);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A transparent background drawable is set on the popup.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both subscriptions are disposed so their callbacks do not touch this destroyed activity.
        // The open popups are then dismissed so no window outlives it.
        RxUtils.disposeAllQuietly(this.requestSubscription, pdfSubscription);
        if (isPopupShowing()) {
            dismissPopup();
        }
        if (isShareRunning()) {
            cancelShare();
        }

    }

    /**
     * Maps statuses 1 to 5 to toasts, and statuses 3 and 5 also record analytics events. Any other
     * status shows nothing.
     */
    public final void showPayError(int status) {
        switch (status) {
            case 1:
                showToast(R.string.weixin_pay_error);
                break;
            case 2:
                showToast(R.string.weixin_no_installed);
                break;
            case 3:
                AnalyticsUtils.trackEvent("pay_cancel", this);
                showToast(R.string.weixin_pay_cancel);
                break;
            case 4:
                showToast(R.string.alipay_pay_error);
                break;
            case 5:
                AnalyticsUtils.trackEvent("pay_fail", this);
                showToast(R.string.weixin_pay_fail);
                break;
        }
    }

    /**
     * 支付宝统一支付
     */
    public void payAlipay(String sn, String id) {
        // The dialog is shown before the query, and every callback path dismisses it. On success,
        // the page gets a paycomplete event through triggerClientEvent.
        showProgressDialog();
        AliPayUtil.queryPay(sn, id, this, new PayCallback() {
            @Override
            public void onSuccess() {
                dismissProgressDialog();
                showToast(R.string.pay_success);
                AnalyticsUtils.trackEvent("alipay_pay_success", BaseWebViewActivity.this);
                triggerClientEvent(webView, "paycomplete");
            }

            @Override
            public void onError(int status) {
                dismissProgressDialog();
                showPayError(status);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgressDialog();
            }
        });
    }


    /**
     * 微信统一支付方法
     */
    public void payWeChat(String paysn) {
        // The WeChat path does not show the progress dialog itself. The dismiss calls in its
        // callbacks are harmless because dismissProgressDialog checks isShowing first.
        if (WxPayUtils.isWxPaySupported(this)) {
            WxPayUtils.startWxPay(paysn, BaseWebViewActivity.this, new PayCallback() {
                @Override
                public void onSuccess() {
                    dismissProgressDialog();
                    showToast(R.string.pay_success);
                    AnalyticsUtils.trackEvent("weixin_pay_success", BaseWebViewActivity.this);
                    triggerClientEvent(webView, "paycomplete");
                }

                @Override
                public void onError(int status) {
                    dismissProgressDialog();
                    showPayError(status);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    dismissProgressDialog();
                }
            });
        } else {
            // When WeChat pay is unsupported, only a toast is shown and no callback runs.
            showToast(R.string.check_wx_support);
        }
    }


    public void onShareCancelled() {
        // The page is told first, then the user sees the toast.
        sendClientEvent("sharecanceled");
        showToast(R.string.share_canceled);
    }

    public void sendClientEvent(String event) {
        triggerClientEvent(webView, event);
    }

    public void onShareSuccess() {
        sendClientEvent("shareSuccess");
        // shareSuccess always reaches the page, but the toast is skipped when the stored
        // share_channel is 2 (the default is 0).
        if (SPUtils.getInt("share_channel", 0, BaseWebViewActivity.this) != 2)
            showToast(R.string.share_succeeded);
    }

    /**
     * 发起调用分享
     */
    public void share(HashMap<String, String> params) {
        if (shareHelper == null) {
            // One SharePopup is reused for the activity's lifetime; isShareRunning and cancelShare
            // depend on this field.
            shareHelper = new SharePopup(this, handler);
        }
        shareHelper.showShare(params);
    }

    public final void showProgressDialog() {
        // Guarded so that repeated show calls open only one dialog.
        if (this.progressDialog != null && !this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    public final void dismissProgressDialog() {
        // Guarded so that callbacks can call this freely even when the dialog was never shown.
        if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
            this.progressDialog.dismissLoading();
        }
    }


    @SuppressWarnings({"deprecation", "unchecked"})
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9) {
            if (uploadMessage == null)
                return;
            Uri result = null;
            // A cancelled pick or missing data still delivers null, so the page's upload request
            // always completes.
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        } else if (requestCode == 10) {
            if (filePathCallback == null) {
                return;
            }
            Uri[] results =
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else if (requestCode == 1000) {
            // The result code is not checked. Any returned intent with a non-empty nick extra
            // triggers a reload.
            if (data != null) {
                String nick = data.getStringExtra("nick");
                if (!TextUtils.isEmpty(nick))
                    reloadWebView(data.getStringExtra("nick"));
            }
        }

    }

    public final void openDandelion(String downloadUrl) {
        // Launches the package named in the code when it is installed and has a launch intent. In
        // every other case it downloads the APK from downloadUrl.
        if (DeviceUtil.isPackageInstalled(this, "dandelion.com.oray.dandelion")) {
            Intent intent = this.getPackageManager().getLaunchIntentForPackage("dandelion.com.oray.dandelion");
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                openDandelionDownload(downloadUrl);
            }
        } else {
            openDandelionDownload(downloadUrl);
        }
    }

    public final void openDandelionDownload(String downloadUrl) {
        // ApkDownloader gets the URL and the package name to install.
        ApkDownloader.download(null, downloadUrl, this, "dandelion.com.oray.dandelion");
    }

    public final void openPrivacySettings() {
        startActivity(new Intent(this, PrivacySettingActivity.class));
    }

    /**
     * Target of handler message 19. It is final and empty, so the notice is accepted and nothing
     * else happens.
     */
    public final void onNotify(String subject) {
    }

    public void showNotice() {
        // Used for SHARE_FAIL: instead of a generic failure, the user sees the share-rule message.
        showToast(R.string.modify_share_rule);
    }

    /**
     * Opens the main page with the web index URL and sets the application-wide mainPageOpened
     * flag. It then deletes the saved password and calls handleLogout, so the stored password is
     * removed and the paid flag is cleared.
     */
    public final void switchToMainActivity() {
        Intent intent = new Intent(BaseWebViewActivity.this.getApplication(), MainWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PgymanagerApplication.mainPageOpened = true;
        intent.putExtra("MAIN_URL", WebPackageManager.getWebIndexUrl(BaseWebViewActivity.this.getApplication()));
        startActivity(intent);
        SPUtils.remove("account_password", BaseWebViewActivity.this.getApplication());//删除保存好的密码
        handleLogout();
    }

    /**
     * Reads the stored account and password, then runs WeChat authorization. With both stored, it
     * tries a password login with the returned code. Otherwise it opens the bind screen, whose
     * result comes back as request 1000.
     */
    public void loadAccountAndLogin(String externalNickId) {
        progressDialog.setMessage(R.string.weixin_bind_tip);
        account = SPUtils.getString("account_usr", "", this);
        password = SPUtils.getString("account_password", "", this);
        WechatLoginUtil.loginWechat(this, new ResultCallback() {
            @Override
            public void onSuccess(String code) {
                if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                    loginWithPassword(code);
                } else {
                    startWeChatBind(externalNickId, code);
                }
            }

            @Override
            public void onError(int status) {
                // Only statuses -4 and -2 show a toast; any other failure status ends silently.
                if (status == -4) {
                    showToast(R.string.wechat_authorization_deny);
                } else if (status == -2) {
                    showToast(R.string.weixin_operation_cancelled);
                }
            }

        });
    }

    /**
     * Success consumer for loginWithPassword, handled the same way as onLoginSuccess.
     */
    private void onAccountVerified(String authToken)
            throws Exception {
        dismissProgressDialog();
        handleAuthToken(authToken);
    }

    /**
     * An ApiException coded FORBIDDEN opens the bind dialog with the stored password and the same
     * code. UNAUTHORIZED shows the ban toast, and every other failure shows the server-error
     * toast.
     */
    private void onAccountVerifyError(String code, Throwable e)
            throws Exception {
        dismissProgressDialog();
        if (e instanceof ApiException) {
            int ret = ((ApiException) e).getErrorCode();

            if (HttpConstant.FORBIDDEN == ret) {
                showBindDialog(this.password, code);
            } else if (HttpConstant.UNAUTHORIZED == ret) {
                showToast(R.string.temporarily_banned);
            } else {
                showToast(R.string.server_error);
            }
        } else {
            showToast(R.string.server_error);
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside touch, so the user must choose a button.
     * Confirming retries through loginWithCredentials with the same password and code.
     */
    public final void showBindDialog(String password, String code) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.bind_account_dialog_title)
                .setMessage(R.string.bind_account_tips).setCancelable(false)
                .setNegativeButton(R.string.cancel, (dialog, which) -> onBindCancel(dialog, which))
                .setPositiveButton(R.string.bind_account_dialog_positive, (dialog, which) -> {
                    onBindConfirm(password, code, dialog, which);
                })
                .show();
    }

    private void onBindConfirm(String password, String code, DialogInterface dialog, int which) {
        loginWithCredentials(password, code);
    }

    public final void loginWithCredentials(String password, String code) {
        showProgressDialog();
        // Same request as loginWithPassword but with the last flag false. Its outcome goes to
        // onLoginSuccess or onLoginError, never back to the bind dialog.
        this.requestSubscription = UserApi.registerUser(this.account, password, code, false)
                .compose(RxUtils.flowableTransformer())
                .subscribe((String authToken)
                                -> {
                            onLoginSuccess(authToken);
                        },
                        (Throwable res) -> {
                            onLoginError(res);
                        });
    }

    /**
     * Static because it needs only the dialog; cancelling it ends the flow with no request.
     */
    public static void onBindCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public final void loginWithPassword(String code) {
        showProgressDialog();
        // The last flag is true here. Failures go to onAccountVerifyError, which can offer binding
        // on FORBIDDEN.
        this.requestSubscription = UserApi.registerUser(this.account, this.password, code, true)
                .compose(RxUtils.flowableTransformer())
                .subscribe(this::onAccountVerified, error -> onAccountVerifyError(code, error));
    }

    public final void startWeChatBind(String nick, String code) {
        Intent intent = new Intent(this, WeChatBindAccoutActivity.class);
        // The same nick value is sent both as mobile and as account. The WeChat code rides along
        // so the bind screen can finish the login.
        intent.putExtra("bindAccount", true);
        intent.putExtra("mobile", nick);
        intent.putExtra("account", nick);
        intent.putExtra("wechatCode", code);
        startActivityForResult(intent, 1000);
    }

    public void dismissPopup() {
        // isPopupShowing already checks for null, so this can be called at any time.
        if (isPopupShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * True only while a SharePopup exists and its own popup is open.
     */
    public boolean isShareRunning() {
        return shareHelper != null && shareHelper.isPopupShowing();
    }

    public void cancelShare() {
        if (isShareRunning()) {
            shareHelper.dismissPopup();
        }
    }


    @Override
    public void onClick(View view) {
        // The payment rows start payment with the identifiers stored by handler message 1, and the
        // popup stays open while payment runs. Only the cancel row dismisses it here.
        switch (view.getId()) {
            case R.id.rl_pay_weixin:
                payWeChat(paySn);
                break;
            case R.id.rl_pay_alipay:
                payAlipay(paySn, payId);
                break;
            case R.id.ll_cancel:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
        }
    }

    public boolean isPdfShowing() {
        return this.pdfShowing;
    }

    @SuppressLint("StaticFieldLeak")
    public void loadUrlOrPdf(WebView mWebView, String viewUrl, PDFView mPdf) {
        String accessToken = null;
        if (!NetworkUtils.isNetworkAvailable(mWebView.getContext())) {
            showPlaceholder();
            return;
        }

        if (isTrustedUrl(viewUrl)) {
            accessToken = TokenManager.getInstance().getAccessToken();
        }

        if (!TextUtils.isEmpty(viewUrl) && viewUrl.endsWith(".pdf") && (mPdf != null)) {
            // loading is set before showLoading so that page events calling dismissLoading cannot
            // hide the spinner during the download.
            this.loading = true;
            showLoading();

            // FileUtils.download runs inside the Flowable chain. Its stream or error reaches
            // onPdfStreamReady or onPdfStreamError, and accessToken is used only on the WebView
            // branch.
            pdfSubscription = Flowable.just(viewUrl)
                    .map(FileUtils::download)
                    .compose(RxUtils.flowableTransformer())
                    .subscribe((InputStream inputStream)
                                    -> {
                                onPdfStreamReady(mPdf, mWebView, inputStream);
                            },
                            (Throwable e)
                                    -> {
                                onPdfStreamError(mPdf, mWebView, e);
                            });
        } else {
            loadUrlWithAuth(mWebView, viewUrl, accessToken);
        }
    }


    /**
     * A non-empty token is sent as an Authorization header: for token abc the header is "Bearer
     * abc". Without one, the URL loads with no extra headers.
     */
    public final void loadUrlWithAuth(WebView mWebView, String viewUrl, String accessToken) {
        if (mWebView == null) {
            return;
        }

        showLoading();

        if (!TextUtils.isEmpty(accessToken)) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + accessToken);
            mWebView.loadUrl(viewUrl, headers);
        } else {
            mWebView.loadUrl(viewUrl);
        }
    }

    @Override
    public void showLoading() {
        if (this.loadingImage != null) {
            this.loadingImage.setVisibility(View.VISIBLE);
        }

        if (this.placeholderView != null) {
            this.placeholderView.setVisibility(View.INVISIBLE);
        }

        if ((this.loadingAnimation != null) && (!this.loadingAnimation.isRunning())) {
            this.loadingAnimation.start();
        }

        if (this.webView != null) {
            this.webView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dismissLoading() {
        if (this.loading) {
            return;
        }

        if (this.loadingImage != null) {
            this.loadingImage.setVisibility(View.INVISIBLE);
        }

        if (this.loadingAnimation != null && this.loadingAnimation.isRunning()) {
            this.loadingAnimation.stop();
        }

        if (this.webView != null) {
            this.webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the spinner as it is; only the placeholder and WebView visibility change.
     */
    public void showPlaceholder() {
        if (this.placeholderView != null) {
            this.placeholderView.setVisibility(View.VISIBLE);
        }
        if (this.webView != null) {
            this.webView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both views must be non-null, because neither is checked here.
     */
    public void showWebView(WebView mWebView, PDFView mPdf) {
        mWebView.setVisibility(View.VISIBLE);
        mPdf.setVisibility(View.INVISIBLE);
        this.pdfShowing = false;
    }

    public void bindWebView(WebView webView) {
        // Uses the handler from onCreate, so this must be called after super.onCreate in the
        // subclass.
        attachWebView(webView, this.handler);
    }

    /**
     * loadingImage must be non-null because its background is set at once. The animation drawn on
     * it is the one started and stopped by showLoading and dismissLoading.
     */
    public void setLoadingViews(ImageView loadingImage, View placeholderView) {
        this.loadingImage = loadingImage;
        this.placeholderView = placeholderView;
        this.loadingImage.setBackground(this.loadingAnimation);
    }

    /**
     * Stores the WebView in the field that showLoading, dismissLoading and triggerClientEvent use.
     * The bridge and chrome client both post to the given handler, which is how page actions reach
     * onCreate's switch.
     */
    public final void attachWebView(WebView mWebView, Handler handler) {
        this.webView = mWebView;
        JsBridge bridge = new JsBridge(handler);
        WebViewUtils.initWebViewForBridge(mWebView, bridge);
        WebViewUtils.ChromeClient mChromeClient = new WebViewUtils.ChromeClient(handler);
        mWebView.setWebChromeClient(mChromeClient);
    }

    /**
     * The host is lowercased, then matched exactly or as a dot-separated suffix. For a listed
     * d.com, a.d.com matches, but ad.com does not, because the suffix test needs ".d.com".
     */
    public final boolean isTrustedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        host = host.toLowerCase();

        for (String domain : TRUSTED_DOMAINS) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    public void triggerClientEvent(WebView webView, String event) {
        if (webView != null) {
            // JSONObject.quote makes the event a quoted, escaped JavaScript string: paycomplete
            // becomes triggerClientEvent("paycomplete"). The page must define that function, and
            // its return value is ignored because the callback is null.
            webView.evaluateJavascript(String.format("triggerClientEvent(%s)", JSONObject.quote(event)), null);
        }
    }

    public void triggerClientEventWithArgs(WebView webView, String event, String message) {
        if (webView != null) {
            // The message is wrapped in a one-element JSON array, so event e with message m runs
            // triggerClientEvent("e", ["m"]).
            webView.evaluateJavascript(String.format("triggerClientEvent(%s, %s)", JSONObject.quote(event),
                    new JSONArray().put(message).toString()), null);
        }
    }

    public void openUrl(WebView webView, String url) {
        // Passes no PDF view, so even a .pdf URL is loaded in the WebView.
        loadUrlOrPdf(webView, url, null);
    }

    @Override
    public void onTimeout() {
        showToast(R.string.login_verification_timeout);
    }
}
