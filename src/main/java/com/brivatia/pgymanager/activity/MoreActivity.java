package com.brivatia.pgymanager.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;

/**
 * The account page's "more" menu: About and Feedback.
 */
public class MoreActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_more);
        findViewById(R.id.fl_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.rl_about).setOnClickListener(v -> startActivity(new Intent(context, AboutActivity.class)));
        findViewById(R.id.rl_feedback).setOnClickListener(v -> startActivity(new Intent(context, FeedBackActivity.class)));
    }
}
