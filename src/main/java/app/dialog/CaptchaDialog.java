/*
 * A non-cancelable dialog that hosts a WebView showing a verification page and passes its outcome
 * to a CaptchaListener. The page reports back through a JsBridge that posts messages to the
 * main-thread handler. Message 24 carries a JSON string whose "val" field goes to onResult, and
 * message 25 triggers onError. The WebView is built and starts loading in the constructor, before
 * the dialog is shown, and is only attached to the layout in onCreate. After a result, and
 * whenever the dialog stops, the page is replaced with about:blank.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import com.brivatia.pgymanager.R;

import app.bridge.JsBridge;
import app.util.DeviceUtil;
import app.util.WebViewUtils;

public class CaptchaDialog extends Dialog {

    public WebView webView;

    public CaptchaListener listener;

    public CaptchaDialog(Context context, CaptchaListener listener) {
        super(context, R.style.LoadingDialogTransparent);
        this.listener = listener;
        // Uses the application context, so the WebView keeps no reference to the Activity that was
        // passed in.
        webView = new WebView(context.getApplicationContext());
        // The handler is already set at this point, because field initializers run before the
        // constructor body.
        JsBridge jsBridge = new JsBridge(handler);
        WebViewUtils.initWebViewForBridge(webView, jsBridge);
        webView.loadUrl("https://portal.vendor.example/AliyunCaptcha");
    }

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            // 24: the page returned a token, 25: validation failed
            if (msg.what == 24) {
                String bodyStr = (String) msg.obj;

                try {
                    JSONObject o = new JSONObject(bodyStr);
                    String val = o.optString("val");

                    if (listener != null) {
                        listener.onResult(val);
                    }

                    // The page is blanked only after a parsed result; a malformed body is just
                    // logged, and the listener is not called.
                    blankPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 25) {
                if (listener != null) {
                    listener.onError();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captcha_verification_dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        View img = findViewById(R.id.iv_close);

        img.setOnClickListener(this::onCloseClick);

        FrameLayout container = findViewById(R.id.web_container);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        container.addView(webView, params);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unloads the verification page, so reload must be called to show the check again after
        // the dialog comes back.
        blankPage();
    }

    private void onCloseClick(View view) {
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    public void reload() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("https://portal.vendor.example/AliyunCaptcha");
        }
    }

    public final void blankPage() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Set after super.show, so these values override the theme's size: the width becomes the
        // full screen width and the height fits the content.
        lp.width = DeviceUtil.getScreenWidth(getContext());
        window.setAttributes(lp);
    }

    public interface CaptchaListener {
        void onResult(String val);

        void onError();

        void onCancel();
    }
}
