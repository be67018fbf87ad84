/*
 * Hosts a WebView that is created in code and wired to a JsBridge, and loads one captcha page when
 * the screen starts. Messages from the bridge arrive on a main-looper Handler. The WebView fills
 * the ll_root container. Its client logs load, HTTP and SSL errors, and a button reloads the page.
 * onDestroy detaches and destroys the WebView before the base class tears down.
 */
package com.brivatia.pgymanager.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;

import app.bridge.JsBridge;
import app.util.LogUtils;
import app.util.WebViewUtils;

public class TestWebviewActivity extends BaseActivity {
    public Button btIclick;
    public LinearLayout mLlRoot;
    public WebView webView;
    /**
     * The handler is bound to the main looper, so messages posted by the JsBridge are handled on
     * the UI thread whichever thread sends them. Message 24 carries a String in obj, and message
     * 25 only logs.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 24:
                    String s = (String) msg.obj;

                    break;
                case 25:

                    LogUtils.logErrorTagged("TestWebviewActivity", "显示弹窗");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_webview);
        initViews();
        loadCaptchaUrl();
    }

    public final void initViews() {
        mLlRoot = findViewById(R.id.ll_root);
        btIclick = findViewById(R.id.bt_iclick);
        // The WebView is built in code and added with MATCH_PARENT on both axes, so it fills
        // ll_root.
        webView = new WebView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(layoutParams);
        mLlRoot.addView(webView);
        // A WebView keeps a single WebViewClient, so the client set on the next line replaces any
        // client the helper installed.
        WebViewUtils.initWebViewForBridge(webView, new JsBridge(handler));
        webView.setWebViewClient(new WebViewClient() {
            // 旧版错误回调
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e("TestWebviewActivity", "onReceivedError (Legacy): errorCode=" + errorCode +
                        ", description=" + description + ", failingUrl=" + failingUrl);
            }

            // 用于处理 HTTP 错误
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // The guard matches API 23, where these callbacks and
                // getStatusCode/getReasonPhrase were added; below it nothing is logged.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    Log.e("TestWebviewActivity", "onReceivedHttpError: statusCode=" + errorResponse.getStatusCode() +
                            ", reasonPhrase=" + errorResponse.getReasonPhrase() +
                            ", url=" + request.getUrl());
                }
            }

            // 用于处理 SSL 错误
            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                Log.e("TestWebviewActivity", "onReceivedSslError: " + error.toString());
                // cancel refuses the resource whose certificate failed, so the page is not shown.
                // Proceeding would instead require handler.proceed.
                handler.cancel();
            }

            // 用于处理网络错误（例如，无法解析主机）
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    Log.e("TestWebviewActivity", "onReceivedError: errorCode=" + error.getErrorCode() +
                            ", description=" + error.getDescription() +
                            ", url=" + request.getUrl());
                }
            }
        });
        btIclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload requests the current URL again, so after a failed load the captcha page
                // is fetched once more.
                webView.reload();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The order is detach from the parent, clear children, then destroy. The platform requires
        // a WebView to be removed from the view hierarchy before destroy, and all of this runs
        // before super.onDestroy.
        if (webView != null) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            // Nulling the field makes any later pass skip this block.
            webView = null;
        }
        super.onDestroy();
    }

    public final void loadCaptchaUrl() {
        // Called from onCreate after initViews, because webView is null until initViews has built
        // it.
        webView.loadUrl("https://personal.vendor.example/AliyunCaptcha");
    }


}
