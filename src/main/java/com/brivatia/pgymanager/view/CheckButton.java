/*
 * A custom View that draws a fixed base bitmap and, on top of it, one of two other bitmaps shifted
 * right by progress, read as dp. All three bitmaps are built once from drawable resources during
 * construction. Setting the public progress field does not by itself cause a redraw.
 */
package com.brivatia.pgymanager.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.util.DeviceUtil;

public class CheckButton extends View {
    public float progress;
    public Bitmap baseBitmap;
    public Bitmap highBitmap;
    public Bitmap lowBitmap;
    public Context context;

    public CheckButton(Context context) {
        super(context);
        this.context = context;
        initBitmap();
    }

    public CheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initBitmap();
    }

    public CheckButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initBitmap();
    }

    public final void initBitmap() {
        Drawable baseDrawable = getResources().getDrawable(2131230841);
        baseBitmap = DeviceUtil.drawableToBitmap(baseDrawable);
        baseDrawable = getResources().getDrawable(2131230843);
        highBitmap = DeviceUtil.drawableToBitmap(baseDrawable);
        baseDrawable = getResources().getDrawable(2131230842);
        lowBitmap = DeviceUtil.drawableToBitmap(baseDrawable);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.drawBitmap(baseBitmap, 0, 0, null);
        // Above 72.5 the high bitmap is drawn, otherwise the low one; progress is truncated to int
        // before dp conversion, so 72.9 draws the high bitmap at 72 dp.
        if (progress > 72.5) {
            canvas.drawBitmap(highBitmap, DeviceUtil.dpToPx((int) progress, context), 0, null);
        } else if (progress <= 72.5) {
            canvas.drawBitmap(lowBitmap, DeviceUtil.dpToPx((int) progress, context), 0, null);
        }
        canvas.restore();
    }

}
