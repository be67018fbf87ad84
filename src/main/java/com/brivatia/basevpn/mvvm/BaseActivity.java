package com.brivatia.basevpn.mvvm;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** A screen built from its layout, then set up by initView. */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    public abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
    }
}
