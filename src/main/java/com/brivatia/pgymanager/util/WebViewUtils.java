/*
 * Shared WebView helpers. loadSetting applies settings, the user agent and cookies, and can
 * register a JavaScript bridge object. ApplyDefaultWebChromeClient shows page alerts and confirms
 * as native dialogs and passes file-chooser requests and page titles to a Handler as MSG_
 * messages. canGoBack and urlEquals decide whether Back should move within the page history.
 * setDataSuffix gives each process its own WebView data directory.
 */
package com.brivatia.pgymanager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.bean.UploadFileParams;
import com.brivatia.pgymanager.listeners.BaseWebViewCallBack;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class WebViewUtils {

    private final static String TAG = WebViewUtils.class.getSimpleName();
    /**
     * Message obj types: MSG_OPEN_GRALLY carries a ValueCallback<Uri>, MSG_OPEN_MULT_GRALLY an
     * UploadFileParams, and MSG_GET_RECEIVER_TITLE the title String.
     */
    public static final int MSG_OPEN_GRALLY = 1001;
    public static final int MSG_OPEN_MULT_GRALLY = 1002;
    public static final int MSG_GET_RECEIVER_TITLE = 1003;

    public static final String APP_CACHE_DIRNAME = "app_cache";

    public static class ApplyDefaultWebChromeClient extends WebChromeClient {
        /**
         * Null with the no-arg constructor, and then the file-chooser and title callbacks send
         * nothing.
         */
        private Handler mHandler;

        public ApplyDefaultWebChromeClient() {
        }

        public ApplyDefaultWebChromeClient(Handler handler) {
            mHandler = handler;
        }

        /**
         * Returning true tells WebView the dialog is handled here. The dialog cannot be cancelled,
         * so the page stays blocked until one button calls confirm or cancel.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {

            new AlertDialog.Builder(view.getContext()).setTitle(R.string.app_name)
                    .setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> result.confirm())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> result.cancel()).show();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(view.getContext()).setTitle(R.string.app_name)
                    .setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> result.confirm()).show();
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            if (mHandler != null) {
                Message.obtain(mHandler, MSG_OPEN_GRALLY, uploadFile).sendToTarget();
            }

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            return true;
        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title) && !title.startsWith("https://") && !title.startsWith("http://")) {
                if (mHandler != null) {
                    Message.obtain(mHandler, MSG_GET_RECEIVER_TITLE, title).sendToTarget();
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            Log.i("onShowFileChooser", "onShowFileChooser");
            if (mHandler != null) {
                UploadFileParams uploadFileParams = new UploadFileParams();
                uploadFileParams.setFileChooserParams(fileChooserParams);
                uploadFileParams.setFilePathCallback(filePathCallback);
                Message.obtain(mHandler, MSG_OPEN_MULT_GRALLY, uploadFileParams).sendToTarget();
            }
            return true;
        }
    }

    /**
     * Registers the bridge under the default name messageHandlers.
     */
    public static void loadSetting(WebView localWebView, BaseWebViewCallBack callBack) {
        loadSetting(localWebView, callBack, "messageHandlers");
    }


    /**
     * From API 28 each process using WebView needs its own data directory suffix, and this must
     * run before any WebView is created in the process. A late call throws, and the catch below
     * only logs it.
     */
    public static void setDataSuffix(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(context, android.os.Process.myPid());
                WebView.setDataDirectorySuffix(processName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDecodeUrl(String url) {
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Looks up the process name for pid. It falls back to the current time in milliseconds when
     * the manager or process list is missing or nothing matches, which gives a different suffix on
     * each launch.
     */
    private static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Returns false when there is no previous history entry, or when url equals the previous
     * entry, the current entry or the login redirect built for the current entry; otherwise it
     * defers to webView.canGoBack(). Example: history [A, B] with url A matches the previous
     * entry, so the result is false.
     */
    public static boolean canGoBack(WebView webView, String url) {
        if (webView == null) {
            return false;
        }
        // Works on a snapshot of the history, so the indexes below cannot shift while they are
        // read.
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        if (webBackForwardList == null || webBackForwardList.getCurrentIndex() == -1) {
            return false;
        }
        int currentIndex = webBackForwardList.getCurrentIndex();
        String currentUrl = "";
        if (webBackForwardList.getItemAtIndex(currentIndex) != null) {
            currentUrl = webBackForwardList.getItemAtIndex(currentIndex).getUrl();
        }
        String fastLoginUrl = "";
        if (webBackForwardList.getItemAtIndex(currentIndex - 1) != null) {
            fastLoginUrl = webBackForwardList.getItemAtIndex(currentIndex - 1).getUrl();
        }
        // Only the previous entry is URL-decoded; url and currentUrl are compared as they are.
        fastLoginUrl = decodeUrl(fastLoginUrl);
        if (TextUtils.isEmpty(fastLoginUrl) || urlEquals(fastLoginUrl, url)
                || urlEquals(url, currentUrl)
                || urlEquals(url, getRedirectUrl(currentUrl))) {
            return false;
        } else {
            return webView.canGoBack();
        }
    }

    /**
     * Unlike getDecodeUrl, leaves null and empty input unchanged without calling the decoder.
     */
    public static String decodeUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Appends url as is, without encoding it.
     */
    private static String getRedirectUrl(String url) {
        return "https://login.example/login/token-login?url=" + url;
    }

    /**
     * Null or empty on either side is never equal. One trailing slash is trimmed from each, so
     * "a/b/" equals "a/b", but "a/b//" does not.
     */
    public static boolean urlEquals(String urlA, String urlB) {
        if (urlA == null || TextUtils.isEmpty(urlA) || urlB == null || TextUtils.isEmpty(urlB)) {
            return false;
        }
        if (urlA.endsWith("/")) {
            urlA = urlA.substring(0, urlA.length() - 1);
        }
        if (urlB.endsWith("/")) {
            urlB = urlB.substring(0, urlB.length() - 1);
        }
        return urlA.equals(urlB);
    }

    /**
     * Settings are applied first, then the callback object is exposed to page scripts as a global
     * under name.
     */
    public static void loadSetting(WebView webView, BaseWebViewCallBack webViewCallBack, String name) {
        loadSetting(webView);
        webView.addJavascriptInterface(webViewCallBack, name);
    }


    public static void loadSetting(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);//开启本地DOM存储
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // APP_CACHE_DIRNAME is appended with no separator, so the path ends in filesapp_cache
        // beside the files folder rather than inside it.
        String databasePath = webView.getContext().getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setAppCachePath(databasePath);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // The app's own agent is placed first, then a space, then WebView's original agent string.
        String userAgent = UIUtils.getUserAgent() + " " + UIUtils.getWebViewOriginalUserAgent(webView.getContext());
        LogUtils.i("userAgent>>> " + userAgent);
        webView.getSettings().setUserAgentString(userAgent);
        webView.requestFocus();//触摸焦点起作用
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode only exists from Lollipop on, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        CookieManager.getInstance().setAcceptCookie(true);
    }

}
