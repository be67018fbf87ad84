package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * The older screens' in-app browser: OtherWebViewActivity, started with their extras
 * ("intent_webview_url" and a string resource as "intent_webview_title").
 */
public class WebViewActivity extends OtherWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("other_url", intent.getStringExtra("intent_webview_url"));
        super.onCreate(savedInstanceState);
        int title = intent.getIntExtra("intent_webview_title", 0);
        if (title != 0) {
            titleView.setText(title);
        }
    }
}
