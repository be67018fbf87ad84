/*
 * Hosts a web page or PDF named by the "other_url" intent extra, with a header, a loading mask and
 * a refresh button. onCreate reads the URL before initViews, because setupWebViewClient loads it
 * at its end. Later navigations go through shouldOverrideUrlLoading, which either hands the URL to
 * UrlRouter or loads it with loadUrlOrPdf. What the back key does depends on backTarget, which
 * page starts, JS events and login overwrite. The launching flag keeps a login or scan screen from
 * being started twice until onResume clears it.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseWebViewActivity;

import app.util.AnalyticsUtils;
import app.util.NetworkUtils;
import app.util.TokenManager;
import app.util.UrlRouter;
import app.util.WebViewUtils;

public class OtherWebViewActivity extends BaseWebViewActivity {

    /**
     * Current page address, replaced on each in-app navigation so that refresh reloads the latest
     * page rather than the first one.
     */
    public String url;
    public String encodedUrl;
    /**
     * Back behaviour: empty means step back in history or finish, "close" finishes, and any other
     * value is opened as a URL. It is cleared on each page start while the network is up.
     */
    public String backTarget;
    public long lastBackPressTime;
    public WebView otherWebView;
    public PDFView pdfView;
    public TextView titleView;
    /**
     * Set when a login or scan screen is started and cleared in onResume, so repeated callbacks
     * while that screen opens start it only once.
     */
    public boolean launching = false;

    @Override
    public void onLoginFinished() {
        super.onLoginFinished();
        // After login, the next back press closes this screen instead of navigating.
        backTarget = "close";
    }

    @Override
    public void onPayFinished() {
        super.onPayFinished();
        finish();
    }

    @Override
    public void handleLogin() {
        super.handleLogin();
        // Reuses the logout path, which opens the login screen.
        handleLogout();
    }

    @Override
    public void handleLogout() {
        super.handleLogout();
        if (!launching) {
            launching = true;
            redirectToLoginTimeout();
        }
    }

    @Override
    public void handleQrScan() {
        super.handleQrScan();
        if (!launching) {
            launching = true;
            AnalyticsUtils.trackEvent("qrScan", this);
            Intent intent = new Intent(this, NewScanQRCodeActivity.class);
            intent.putExtra("SCAN_BIND_DEVICE", true);
            startActivity(intent);
            overridePendingTransition(R.anim.scan_come_in, 0);
        }
    }

    @Override
    public void handleQrScanSn() {
        super.handleQrScanSn();
        if (!launching) {
            launching = true;
            AnalyticsUtils.trackEvent("qrScan", this);
            Intent intent = new Intent(this, NewScanQRCodeActivity.class);
            intent.putExtra("SCAN_BIND_DEVICE", true);
            startActivity(intent);
            overridePendingTransition(R.anim.scan_come_in, 0);
        }
    }

    @Override
    public void onWebMessage(String message) {
        super.onWebMessage(message);
        // The message text is opened as a URL in this web view.
        openUrl(otherWebView, message);
    }

    @Override
    public void handleSessionTimeout() {
        if (!launching) {
            launching = true;
            redirectToLoginTimeout();
            showToast(R.string.text_session_timeout);
        }
    }

    /**
     * Clears both stored tokens before opening the login screen with intent_time_out set.
     */
    public final void redirectToLoginTimeout() {
        TokenManager.getInstance().clearTokens();
        TokenManager.getInstance().clearLocalAuthToken();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("intent_time_out", true);
        startActivity(intent);
        overridePendingTransition(R.anim.scan_come_in, 0);
    }

    @Override
    public void onJsEvent(String event) {
        super.onJsEvent(event);
        // The event value becomes the back target until the next page start resets it.
        backTarget = event;
    }

    @Override
    public void handleQrScanResult(String result) {
        titleView.setText(result);
    }

    @Override
    public void onBackPressed() {
        handleBackAction(backTarget, otherWebView);
    }

    /**
     * A press within 1000 ms of the last counted one finishes the screen. Example: with the last
     * press at 5000, a press at 5600 gives 600, so finish. A press at 6200 gives 1200, so the web
     * view steps back if WebViewUtils allows it for encodedUrl, else the screen finishes.
     * lastBackPressTime starts at 0, so the first press always takes the first branch.
     */
    public void handleBackPress() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > 1000L) {
            lastBackPressTime = now;
            if (WebViewUtils.canGoBackInApp(otherWebView, encodedUrl)) {
                otherWebView.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Order matters. A null web view finishes at once. A showing PDF is swapped back to the web
     * view, and that consumes the press. A popup, then a running share, are dismissed before
     * backType is looked at.
     */
    public void handleBackAction(String backType, WebView webView) {
        if (webView == null) {
            finish();
            return;
        }
        if (isPdfShowing()) {
            showWebView(webView, pdfView);
            return;
        }
        if (isPopupShowing()) {
            dismissPopup();
        } else if (isShareRunning()) {
            cancelShare();
        } else if (TextUtils.isEmpty(backType)) {
            handleBackPress();
        } else if (TextUtils.equals(backType, "close")) {
            finish();
        } else {
            openUrl(webView, backType);
        }
    }

    public final void initViews() {
        int statusBarHeight = MainWebViewActivity.getStatusBarHeight(this);
        // 修改标题高度
        RelativeLayout header = findViewById(R.id.rl_header);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();
        // Pushes the header down by the status bar height so that it is not drawn under the status
        // bar.
        lp.topMargin = statusBarHeight;
        header.setLayoutParams(lp);
        header.requestLayout();

        ImageView dashboardIcon = findViewById(R.id.iv_dashboard_icon);
        otherWebView = findViewById(R.id.wv_url);
        pdfView = findViewById(R.id.pdf_view);
        titleView = findViewById(R.id.tv_title);
        bindWebView(otherWebView);
        findViewById(R.id.iv_close_icon).setOnClickListener(this);
        findViewById(R.id.iv_back_icon_other).setOnClickListener(this);
        View loadingView = findViewById(R.id.mask_layout);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        setLoadingViews(dashboardIcon, loadingView);
        setupWebViewClient();
    }

    public final void setupWebViewClient() {
        otherWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (NetworkUtils.isNetworkAvailable(OtherWebViewActivity.this)) {
                    // A new page starts with no back target, so earlier JS events do not carry
                    // over.
                    backTarget = "";
                    showLoading();
                } else {
                    // When offline, the placeholder is shown instead of the loading mask.
                    showPlaceholder();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base WebViewClient cancels the load, and the page is then covered by the
                // placeholder.
                super.onReceivedSslError(view, handler, error);
                dismissLoading();
                showPlaceholder();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (UrlRouter.handleUrl(url, view.getContext())) {
                    return true;
                }
                // The URL is stored before loading so that refresh reuses it. Returning true in
                // both branches stops the WebView from loading the URL itself.
                OtherWebViewActivity.this.url = url;
                loadUrlOrPdf(view, url, pdfView);
                return true;
            }
        });
        // The initial load runs only after the client is attached, so its callbacks also apply to
        // the first page.
        loadUrlOrPdf(otherWebView, url, pdfView);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back_icon_other:
                onBackPressed();
                break;
            case R.id.iv_close_icon:
                finish();
                break;
            case R.id.btn_refresh:
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    showToast(R.string.internal_error_toast);
                } else {
                    // Reloads the stored url through the same web or PDF path, not the web view's
                    // own history entry.
                    loadUrlOrPdf(otherWebView, url, pdfView);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url = intent.getStringExtra("other_url");
        encodedUrl = WebViewUtils.decodeUrlUtf8(url);
        setContentView(R.layout.activity_other_web);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application flag is cleared on first sight, so each time it is set it triggers a
        // single reload.
        if (PgymanagerApplication.isRunning) {
            PgymanagerApplication.isRunning = false;
            otherWebView.reload();
        }
        // Coming back here ends any launch in progress, so login or scan can be started again.
        launching = false;
    }
}
