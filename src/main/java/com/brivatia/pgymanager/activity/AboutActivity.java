/*
 * Shows an about screen whose rows open web pages, and a back button that acts like the system
 * back key. One row hands a URL to whichever app handles ACTION_VIEW, and another opens the in-app
 * WebViewActivity with the address under the "intent_webview_url" extra. onCreate sets the layout,
 * then looks up the views, then attaches listeners; the lookup has to come first because every
 * listener dereferences a field it fills.
 */
package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;

public class AboutActivity extends BaseActivity {
    private ImageButton fl_back;
    private RelativeLayout rl_about_msg1;
    private RelativeLayout rl_oray_wechat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_about);
        initView();
        setListener();
    }

    private void initView() {
        fl_back = findViewById(R.id.fl_back);
        rl_oray_wechat = findViewById(R.id.rl_oray_wechat);
        rl_about_msg1 = findViewById(R.id.rl_about_msg1);
    }

    private void setListener() {
        rl_about_msg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An implicit ACTION_VIEW intent lets the system pick an external browser; if no
                // installed app can handle it, startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse("https://www.vendor.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        rl_oray_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the row above, this page loads inside the app's own WebViewActivity
                // rather than an external browser.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("intent_webview_url", "https://m.vendor.example/contact/weixin");
                startActivity(intent);
            }
        });
        fl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
