/*
 * A square View that fills a circle with a sweep gradient from faint to near-opaque white and
 * spins it like a radar scan. startScan queues a Handler message. Each time that message is
 * handled, the angle rises by 5 degrees, the rotation matrix is rebuilt, a redraw is requested and
 * the message is re-posted after 20 ms. The loop runs until stopScan removes the pending message.
 * onSizeChanged sets the radius that onDraw uses to centre and size the circle.
 */
package com.brivatia.pgymanager.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {

    /**
     * Preferred width and height in pixels, before padding.
     */
    public final  int width = 200;
    public final int height = 200;
    public int radius;

    public int sweepStartColor = 0x0cffffff;
    public int sweepEndColor = 0xe5ffffff;
    public int paintColor = 0xff000000;

    public Paint paint;
    public long rotationAngle = 0;
    public Shader sweepShader;
    public Matrix rotateMatrix;

    @SuppressLint("HandlerLeak")
    public Handler rotateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            rotationAngle = rotationAngle + 5;
            postInvalidate();
            rotateMatrix.reset();
            rotateMatrix.preRotate(rotationAngle, 0, 0);
            rotateHandler.sendEmptyMessageDelayed(1, 20);
        }
    };

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(paintColor);
        paint.setStyle(Paint.Style.FILL);
        // Centre (0, 0) matches the canvas translation in onDraw, so the sweep is centred on the
        // circle.
        sweepShader = new SweepGradient(0, 0, sweepStartColor, sweepEndColor);
        rotateMatrix = new Matrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //先清空画笔的 Shader，再设置扫描渐变
        paint.setShader(null);
        canvas.translate(radius, radius);
        paint.setShader(sweepShader);
        // The rotation is applied after the translation, so the gradient turns about the circle
        // centre.
        canvas.concat(rotateMatrix);
        canvas.drawCircle(0, 0, radius, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The larger side is used for both dimensions, so the view stays square. Under AT_MOST or
        // UNSPECIFIED each side is 200 plus its padding. Under EXACTLY each side is the larger of
        // 200 and the given size, so EXACTLY 150 still measures 200.
        int size = Math.max(measureSize(1, width, widthMeasureSpec),
                measureSize(0, height, heightMeasureSpec));
        setMeasuredDimension(size, size);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min(w / 2, h / 2);
    }

    /**
     * @param measureType   1 为水平方向（左右内边距），其他为竖直方向（上下内边距）
     * @param adviseSize    视图建议值
     * @param measureMode   测量规格
     * @return 计算后测量值
     */
    public final int measureSize(int measureType , int adviseSize, int measureMode){
        int realSize;
        int mode = MeasureSpec.getMode(measureMode);
        int size = MeasureSpec.getSize(measureMode);
        if (mode == MeasureSpec.EXACTLY){
            realSize = Math.max(adviseSize, size);
        }else{
            if(measureType == 1){
                realSize = adviseSize + getPaddingLeft() + getPaddingRight();
            }else{
                realSize = adviseSize + getPaddingTop() + getPaddingBottom();
            }
        }
        return realSize;
    }

    /** Turns the sweep, 5 degrees every 20 ms, until stopScan. */
    public void startScan() {
        // Removing first keeps a second startScan from running two loops at double speed.
        rotateHandler.removeMessages(1);
        rotateHandler.sendEmptyMessage(1);
    }

    public void stopScan() {
        rotateHandler.removeMessages(1);
    }
}
