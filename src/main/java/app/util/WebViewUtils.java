/*
 * Helpers for the app's WebViews: URL comparison and decoding, a shared settings setup with an
 * optional JavaScript bridge, a per-process data directory suffix and an in-app back check over
 * the history. It also holds a WebChromeClient that shows JS dialogs natively and forwards page
 * titles and file-chooser requests as Handler messages. initWebView is the base setup; the bridge
 * and no-cache variants call it first and then adjust.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.bridge.JsBridge;

import com.mobile.auth.R;
import com.brivatia.pgymanager.bean.UploadFileParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class WebViewUtils {
    /**
     * Each URL loses at most one trailing slash before an exact comparison, so "a/b/" equals "a/b"
     * but "a/b//" does not. Null or empty on either side returns false, even when both sides are
     * empty.
     */
    public static boolean isSameUrl(String url, String otherUrl) {
        if (url == null || TextUtils.isEmpty(url) || otherUrl == null || TextUtils.isEmpty(otherUrl)) {
            return false;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (otherUrl.endsWith("/")) {
            otherUrl = otherUrl.substring(0, otherUrl.length() - 1);
        }
        return url.equals(otherUrl);
    }

    /**
     * Appends the given URL, unencoded, as the url query parameter of a fixed token-login address.
     * canGoBackInApp uses it to recognise the login form of the current page.
     */
    public static String buildLoginUrl(String url) {
        return "https://login.account.example/login/token-login?url=" + url;
    }

    /**
     * Decodes percent escapes and plus signs as UTF-8. Null or empty input is returned unchanged.
     * decodeUrlUtf8 below does the same without the empty check.
     */
    public static String decodeUrl(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                str = URLDecoder.decode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Looks up the name of the process with this pid among the running app processes. If the
     * service or the list is missing, or no entry matches, it returns the current time in
     * milliseconds as text, so callers still get a non-empty string.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return String.valueOf(System.currentTimeMillis());
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void initWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        String dir = webView.getContext().getFilesDir().getAbsolutePath() + "app_cache";
        webView.getSettings().setDatabasePath(dir);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        String userAgent = DeviceUtil.getAppUserAgent() + " " + DeviceUtil.getEscapedUserAgent(webView.getContext());
        webView.getSettings().setUserAgentString(userAgent);
        webView.requestFocus();
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
    }

    public static void initWebViewForBridge(WebView webView, JsBridge bridge) {
        // Exposes the bridge to page scripts as the global object messageHandlers.
        initWebViewWithInterface(webView, bridge, "messageHandlers");
    }

    @SuppressLint("JavascriptInterface")
    public static void initWebViewWithInterface(WebView webView, JsBridge bridge, String interfaceName) {
        initWebView(webView);
        webView.addJavascriptInterface(bridge, interfaceName);
    }

    /**
     * 禁用WebView缓存
     */
    public static void initWebViewNoCache(WebView webView, JsBridge bridge) {
        initWebView(webView);
        // Must run after initWebView, which sets LOAD_DEFAULT; in the other order the cache would
        // stay on.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(bridge, "messageHandlers");
    }

    /**
     * From Android P, two processes cannot share one WebView data directory, so each process gets
     * a suffix made from its name. This must run before the first WebView of the process is
     * created, otherwise the platform throws, and the catch only prints the trace.
     */
    public static void setDataDirectorySuffix(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(context, Process.myPid());
                WebView.setDataDirectorySuffix(processName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns webView.canGoBack() only when a previous entry exists and differs from url, and url
     * is neither the current page nor its login-wrapped form. For example, with history [A, B] at
     * index 1 and url C, it returns canGoBack(); with url A, it returns false.
     */
    public static boolean canGoBackInApp(WebView webView, String url) {
        if (webView != null) {
            WebBackForwardList history = webView.copyBackForwardList();
            if (history != null && history.getCurrentIndex() != -1) {
                int currentIndex = history.getCurrentIndex();
                String currentUrl = "";
                if (history.getItemAtIndex(currentIndex) != null) {
                    currentUrl = history.getItemAtIndex(currentIndex).getUrl();
                }
                String lastUrl = "";
                if (history.getItemAtIndex(currentIndex - 1) != null) {
                    lastUrl = history.getItemAtIndex(currentIndex - 1).getUrl();
                }
                // Only the previous URL is decoded; the current URL and the argument are compared
                // as given.
                lastUrl = WebViewUtils.decodeUrl(lastUrl);
                if (!TextUtils.isEmpty(lastUrl) && !WebViewUtils.isSameUrl(lastUrl, url) && !WebViewUtils.isSameUrl(url, currentUrl) && !WebViewUtils.isSameUrl(url, WebViewUtils.buildLoginUrl(currentUrl))) {
                    return webView.canGoBack();
                }
            }
        }
        return false;
    }

    public static String decodeUrlUtf8(String str) {
        try {
            str = URLDecoder.decode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Sends message 1003 with the page title and message 1002 with an UploadFileParams. When
     * mHandler is null, both are dropped.
     */
    public static class ChromeClient extends WebChromeClient {

        public Handler mHandler;

        public ChromeClient(Handler handler) {
            mHandler = handler;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(com.mobile.auth.R.string.confirm, (dialog, which) -> {
                        result.confirm();
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms and Cancel cancels, so the page's confirm() receives true or false.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(com.mobile.auth.R.string.confirm, (dialog, which) -> {
                        result.confirm();
                    })
                    .setNegativeButton(com.brivatia.commonui.R.string.cancel, (dialog, which) -> {
                        result.cancel();
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // No prompt is ever shown; cancelling makes prompt() return null in the page.
            result.cancel();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)
                    && (!title.startsWith("https://")
                    && !title.startsWith("http://")
            ) && mHandler != null) {
                // 1003：网页标题
                Message.obtain(mHandler, 1003, title).sendToTarget();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.i("onShowFileChooser", "onShowFileChooser");
            if (mHandler != null) {
                UploadFileParams params = new UploadFileParams();
                params.setFileChooserParams(fileChooserParams);
                params.setFilePathCallback(filePathCallback);
                // 1002：选择文件
                Message.obtain(mHandler, 1002, params).sendToTarget();
            }
            return true;
        }
    }
}
