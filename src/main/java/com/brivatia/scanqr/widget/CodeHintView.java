/*
 * Draws dots at each decoded code's points, plus its text, on top of the camera preview. Callers
 * pass the latest results and the frame size through showResults, and onDraw scales frame
 * coordinates to this view's size.
 */
package com.brivatia.scanqr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

/**
 * Marks the codes found in a preview frame over the preview: each code's points, scaled from the
 * frame to this view, and its text beside them.
 */
public class CodeHintView extends View {
    /**
     * Must never be null, because onDraw iterates it directly.
     */
    public Result[] results = new Result[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int previewWidth;
    private int previewHeight;

    public CodeHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setTextSize(40);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void showResults(Result[] results, Size previewSize) {
        this.results = results;
        // A null size keeps the previous preview size.
        if (previewSize != null) {
            setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        }
        // postInvalidate works from any thread, so results can be handed over from a decoding
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame was decoded turned a quarter clockwise: its height runs across the view.
        float scaleX = previewHeight > 0 ? getWidth() * 1f / previewHeight : 1f;
        float scaleY = previewWidth > 0 ? getHeight() * 1f / previewWidth : 1f;
        for (Result result : results) {
            ResultPoint[] points = result.getResultPoints();
            if (points == null || points.length == 0) {
                continue;
            }
            for (ResultPoint point : points) {
                canvas.drawCircle(point.getX() * scaleX, point.getY() * scaleY, 12, paint);
            }
            // The label sits 24 px above the first point.
            canvas.drawText(result.getText(), points[0].getX() * scaleX, points[0].getY() * scaleY - 24, paint);
        }
    }
}
