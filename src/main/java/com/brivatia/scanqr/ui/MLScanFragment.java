/*
 * Scans barcodes through a camera preview drawn on a SurfaceView, with the scan run driven by the
 * surface's lifetime. The surface callback sets surfaceReady and starts scanning once the surface
 * exists. startScanAnimation checks that flag and the result container, so calls from onResume or
 * onScanReset before the surface is ready do nothing. Detection callbacks keep the frame with the
 * most barcodes, and showResults stops the preview and either delivers a single value or overlays
 * tappable icons on the frozen frame. Touches on the surface request focus at the touch point, and
 * pinch gestures pass their scale factor to the controller as zoom.
 */
package com.brivatia.scanqr.ui;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import camera.SurfaceCameraController;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.brivatia.common.utils.BuildConfig;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import result.ScanResultManager;
import scan.BarcodeScanCallback;

import java.util.List;

public class MLScanFragment extends BaseScanFragment implements BarcodeScanCallback {

    public RelativeLayout resultContainer;
    public ImageView scanLineView;
    public ValueAnimator scanLineAnimator;

    /**
     * Created in onCreateView with the activity and this fragment as its detection callback.
     */
    public SurfaceCameraController scanner;
    public SurfaceView surfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; startScanAnimation starts the preview only
     * while it is set.
     */
    public boolean surfaceReady;

    /**
     * Barcodes and frame of the frame with the most barcodes in the current round.
     */
    public List<Barcode> barcodes;
    public Bitmap frameBitmap;
    /**
     * A frame replaces the kept one only with strictly more barcodes, so ties keep the earlier
     * frame.
     */
    public int maxBarcodeCount = 0;
    /**
     * Callbacks counted this round; -1 while showResults runs, which makes onBarcodesDetected
     * return at once.
     */
    public int frameCount = 0;

    /**
     * Taken from the arguments in onCreateView; when true, the activity finishes after a result is
     * delivered.
     */
    public boolean needClosePage;

    public MLScanFragment() {}

    // Keeps the frame with the most barcodes and shows the results after several frames.
    @Override
    public void onBarcodesDetected(List<Barcode> barcodes, Bitmap frameBitmap) {
        // Ignores frames that arrive while results are being built.
        if (frameCount == -1) {
            return;
        }

        frameCount++;
        int size = barcodes.size();
        if (size > maxBarcodeCount) {
            maxBarcodeCount = size;
            this.barcodes = barcodes;
            this.frameBitmap = frameBitmap;
        }
        // Counts 1 to 5 only collect; the sixth callback shows results using the best of the six
        // frames.
        if (frameCount > 5) {
            showResults();
        }
    }

    @Override
    public void onScanReset() {
        // Clearing the results first lets startScanAnimation pass its empty-container check.
        if (resultContainer.getChildCount() > 0) {
            resultContainer.removeAllViews();
        }
        startScanAnimation();
    }

    /**
     * Built once on first use; the sweep runs from a quarter to three quarters of the container's
     * measured height at that moment, 3 s per pass, restarting at the top. With a height of 0 both
     * bounds are 0 and the line does not move.
     */
    public final ValueAnimator getScanLineAnimator() {
        if (scanLineAnimator == null) {
            final float end = resultContainer.getMeasuredHeight() * 0.75f;
            final float start = resultContainer.getMeasuredHeight() * 0.25f;
            scanLineAnimator = ValueAnimator.ofFloat(start, end);
            scanLineAnimator.setDuration(3000);
            scanLineAnimator.setInterpolator(new LinearInterpolator());
            scanLineAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanLineAnimator.setRepeatMode(ValueAnimator.RESTART);
            scanLineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Moves the line by top margin; alpha ramps up over the first 100 px (50 px in
                    // gives 0.5) and down over the last 200 px (100 px before the end gives 0.5),
                    // and between them keeps the last ramp-up value.
                    float currentLinePos = (Float) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scanLineView.getLayoutParams();
                    layoutParams.topMargin = (int) currentLinePos;
                    scanLineView.setLayoutParams(layoutParams);
                    if (currentLinePos - start < 100) {
                        scanLineView.setAlpha((currentLinePos - start) / 100);
                    } else if (end - currentLinePos < 200) {
                        scanLineView.setAlpha((end - currentLinePos) / 200);
                    }
                }
            });
        }

        return scanLineAnimator;
    }

    /**
     * A new surface starts the preview and scan line; a destroyed one only clears the flag, so the
     * next surfaceCreated starts scanning again.
     */
    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            startScanAnimation();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
        }
    };

    /**
     * ScaleGestureDetector reports the factor since the previous scale event, so each call passes
     * an increment, above 1 while spreading and below 1 while pinching. Returning true measures
     * the next factor from this event.
     */
    public ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            if (null != scanner) {
                scanner.zoom(scale);
            }
            return true;
        }
    };

    /**
     * Only a finger going down requests focus, at the touch point in the surface view's own
     * coordinates; moves and lifts are left to the scale detector.
     */
    public final void dispatchTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            scanner.focus(x, y);
        }
    }

    /**
     * Stops the preview and scan line and clears any old overlay. A lone barcode then goes to the
     * result listener; for any other count, the kept frame is shown stretched to the surface with
     * one tappable icon per barcode.
     */
    public final void showResults() {
        //替换前先停止检测 避免回调时
        frameCount = -1;

        // The next round starts from zero so any frame with barcodes can become the kept one;
        // frameCount stays -1 until the end so no callback interferes while views are built.
        maxBarcodeCount = 0;
        scanner.stopPreview();
        if (getScanLineAnimator().isRunning()) {
            getScanLineAnimator().cancel();
            scanLineView.setVisibility(View.GONE);
        }
        if (resultContainer.getChildCount() > 0) {
            resultContainer.removeAllViews();
        }
        if (barcodes.size() == 1) {
            // Skip multi-result UI.
            ScanResultManager.getInstance().getListener().onResult(barcodes.get(0).getDisplayValue());
            if (needClosePage && getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // Separate ratios map frame pixels to surface pixels; a 720×1280 frame on a 1080×1920
            // surface gives 1.5 for both, and unequal aspect ratios stretch the frame.
            int w = surfaceView.getWidth();
            int h = surfaceView.getHeight();
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(frameBitmap);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
            resultContainer.addView(imageView);
            float wRatio = w * 1f / frameBitmap.getWidth();
            float hRatio = h * 1f / frameBitmap.getHeight();
            for (int i = 0; i < barcodes.size(); i++) {
                Barcode barcode = barcodes.get(i);
                final String resultContent = barcode.getDisplayValue();
                RectF barCodeRectF = new RectF(barcode.getBoundingBox());
                float width = barCodeRectF.right - barCodeRectF.left;
                float height = barCodeRectF.bottom - barCodeRectF.top;
                // Taken as the icon's side length: half the smaller scaled side, at least 100 px;
                // a 100×100 box at ratio 1.5 gives 75, raised to 100.
                float radius = Math.min(wRatio * width, hRatio * height) / 2f;
                radius = Math.max(radius, 100);
                // Box center, scaled to the surface and shifted back by half the icon size so the
                // icon sits centered; a box at (200, 300) has center (250, 350), scaled (375,
                // 525), margins (325, 475).
                int x = (int)(barCodeRectF.left + width / 2);
                int y = (int)(barCodeRectF.top + height / 2);
                float posX = multiply(x, wRatio);
                float posY = multiply(y, hRatio);
                x = (int) (posX - radius / 2f);
                y = (int) (posY - radius / 2f);
                ImageView codeIcon = new ImageView(getContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) radius, (int) radius);
                layoutParams.topMargin = y;
                layoutParams.leftMargin = x;
                codeIcon.setLayoutParams(layoutParams);
                codeIcon.setImageDrawable(getResources().getDrawable(R.drawable.scan_module_multiple_code_icon));
                // The listener captures this barcode's value, so each icon delivers its own.
                codeIcon.setOnClickListener((v) -> this.onBarcodeClicked(resultContent, v));
                resultContainer.addView(codeIcon);
            }
        }
        // Reopens collection; maxBarcodeCount is 0, so the first frame with barcodes replaces the
        // kept list.
        frameCount = 0;
    }

    /**
     * Returns while results cover the container. Otherwise, once the surface exists, it starts the
     * preview at the surface's current size and restarts the scan line from the top: a running
     * sweep is cancelled and hidden, then shown and started again.
     */
    public final void startScanAnimation() {
        if (resultContainer.getChildCount() > 0) {
            return;
        }
        if (surfaceReady) {
            int w = surfaceView.getWidth();
            int h = surfaceView.getHeight();
            scanner.startPreview(surfaceView.getHolder(), w, h);
            if (getScanLineAnimator().isRunning()) {
                scanLineView.setVisibility(View.GONE);
                getScanLineAnimator().cancel();
            }
            if (!getScanLineAnimator().isRunning()) {
                scanLineView.setVisibility(View.VISIBLE);
                getScanLineAnimator().start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), Color.TRANSPARENT);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(getActivity());
        }
        // getArguments() must be set with this key before the view is created.
        needClosePage = getArguments().getBoolean("NEED_CLOSE_PAGE_KEY");
        View view = inflater.inflate(R.layout.scan_model_fragment_for_camera_scan, container, false);
        resultContainer = view.findViewById(R.id.container);
        scanLineView = view.findViewById(R.id.img_scan_line);
        surfaceView = view.findViewById(R.id.tv_camera);
        // A new view starts with no surface until its callback reports one.
        surfaceReady = false;
        surfaceView.getHolder().addCallback(surfaceCallback);
        // A view made again replaces the controller of the last one, which is released first.
        if (scanner != null) {
            scanner.release();
        }
        scanner = new SurfaceCameraController(getActivity(), this);
        // Each touch goes first to focus handling, then to the scale detector, whose result the
        // touch listener returns.
        ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), scaleListener);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dispatchTouch(event);
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the controller of the last view created.
        scanner.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts scanning on return when the surface exists and no results are shown; if the
        // surface is not ready yet, surfaceCreated starts it later.
        startScanAnimation();
    }

    /**
     * Delivers the tapped value the same way showResults delivers a single result.
     */
    private void onBarcodeClicked(String displayValue, View v) {
        ScanResultManager.getInstance().getListener().onResult(displayValue);
        if (needClosePage && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Plain product, used for coordinate scaling.
     */
    public final float multiply(float a, float b) {
        return a * b;
    }
}
