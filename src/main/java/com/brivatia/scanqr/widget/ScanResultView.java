/*
 * Prints each scan's originalValue as a line of green text.
 */
package com.brivatia.scanqr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.hms.ml.scan.HmsScan;

/** An overlay listing the codes in view, one line each. */
public class ScanResultView extends View {
    public HmsScan[] results = new HmsScan[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setTextSize(48);
    }

    public void show(HmsScan[] results) {
        this.results = results;
        // invalidate must run on the UI thread, so show() is called from there.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < results.length; i++) {
            // Lines start at x 32 with baselines 64 px apart from 96, so the third code sits at y
            // 224. The array must be non-null.
            canvas.drawText(results[i].originalValue, 32, 96 + i * 64, paint);
        }
    }
}
