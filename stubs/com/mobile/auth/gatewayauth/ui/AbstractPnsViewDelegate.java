package com.mobile.auth.gatewayauth.ui;

import android.view.View;

/**
 * Stand-in for the one-tap login SDK (stubs/): hands the custom layout's views to the app.
 */
public abstract class AbstractPnsViewDelegate {
    private View rootView;

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public abstract void onViewCreated(View view);
}
