/*
 * Layout that inflates a loading view into itself and controls the frame animation of the image
 * inside it. setLoading(true) starts the animation and setLoading(false) stops it. A tap on the
 * root view is handled by logging a message.
 */
package com.brivatia.basevpn.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivatia.basevpn.R;
import app.util.LogUtils;

public class LoadingInitView extends RelativeLayout {
    public static final String TAG = "LoadingInitView";
    public final AnimationDrawable animationDrawable;

    public LoadingInitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.loading_view, this);
        ImageView ivLoading = findViewById(R.id.iv_loading);
        // The cast expects the image in the layout to hold an AnimationDrawable; any other
        // drawable makes the constructor throw ClassCastException.
        animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
        View rootView = findViewById(R.id.root_view);
        rootView.setOnClickListener(LoadingInitView::onLoadingClick);
    }

    /**
     * Both branches go through the helpers below, which skip the call when there is no drawable.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    public void startAnimation() {
        if (animationDrawable != null) {
            animationDrawable.start();
        }
    }

    public void stopAnimation() {
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

    public static void onLoadingClick(View view) {
        LogUtils.logInfoTagged(TAG, "do click loading");
    }
}
