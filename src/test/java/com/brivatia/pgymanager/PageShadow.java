/*
 * Makes Robolectric's WebView act more like Android's: every loadUrl and evaluateJavascript call
 * first checks that it runs on the main looper, and each evaluated script is added to a public
 * list before the base shadow handles it. Tests read that list to see which events the app sent to
 * the page. A nested shadow gives the file chooser's parseResult a fixed answer, so chooser flows
 * can be driven without the system WebView.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Robolectric's WebView, keeping every script the app evaluated (the events sent to the page). */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Holds scripts in call order, one entry per evaluateJavascript call that passed the thread
     * check. It is never cleared here.
     */
    public final List<String> scripts = new ArrayList<>();

    /** The system WebView's part in a file chooser's answer: the picked file, or none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserShadow {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancelled result, a null Intent or an Intent with no data Uri all give null rather
            // than an empty array.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }

    /** As Android's WebView: its methods must be called on the thread that made it (the main one). */
    private static void checkThread() {
        // Compares loopers, not thread objects, so a worker thread with no looper (myLooper is
        // null) also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName()
                    + "'. All WebView methods must be called on the same thread.");
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        checkThread();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        checkThread();
        super.loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        checkThread();
        // Recorded only after checkThread passes, so a call from a wrong thread throws and leaves
        // no entry.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
