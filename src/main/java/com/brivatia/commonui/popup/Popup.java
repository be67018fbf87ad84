package com.brivatia.commonui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup window made from one layout; subclasses find their views in onInitView.
 */
public class Popup extends PopupWindow {
    private final Context context;

    public Popup(Context context, int layoutId, int width, int height) {
        super(LayoutInflater.from(context).inflate(layoutId, null), width, height, true);
        this.context = context;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        onInitView(getContentView());
    }

    public void onInitView(View contentView) {
    }

    public Context getContext() {
        return context;
    }

    /** Shown over the window of the anchor, in its middle. */
    public void show(View anchor) {
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
