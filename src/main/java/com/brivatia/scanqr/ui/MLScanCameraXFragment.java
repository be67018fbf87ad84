/*
 * Runs a camera preview with a sweeping scan line and collects barcode results from the
 * controller's callback over several frames. It then either hands a single value to the result
 * listener or freezes the best frame with a tappable icon over each barcode. onCreateView builds
 * the controller and posts the first start until the view is laid out. startScanAnimation and
 * showResults switch between scanning and showing results, and the result container's child count
 * is the shared state that tells them apart. frameCount and maxBarcodeCount carry the frame choice
 * across callbacks, while frameCount of -1 blocks callbacks as showResults runs.
 */
package com.brivatia.scanqr.ui;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.camera.view.PreviewView;

import app.camera.preview.PreviewCameraController;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.brivatia.common.utils.BuildConfig;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import result.ScanResultManager;
import scan.BarcodeScanCallback;

import java.util.List;

public class MLScanCameraXFragment extends BaseScanFragment implements BarcodeScanCallback {

    public RelativeLayout resultContainer;
    public ImageView scanLineView;
    public ValueAnimator scanLineAnimator;
    public PreviewView previewView;
    public PreviewCameraController scanner;
    /**
     * Read from the arguments in onCreateView; when true, the host activity is finished after a
     * result is delivered.
     */
    public boolean needClosePage;

    /**
     * Counts callbacks since the last showResults; -1 means showResults is running and callbacks
     * are dropped.
     */
    public int frameCount = 0;
    /**
     * Barcodes and frame of the richest frame seen so far; they stay set after showResults, as
     * only maxBarcodeCount is reset there.
     */
    public List<Barcode> barcodes;
    public Bitmap frameBitmap;
    /**
     * Size of the kept list; a frame replaces it only with strictly more barcodes, so on a tie the
     * earlier frame stays.
     */
    public int maxBarcodeCount = 0;

    public MLScanCameraXFragment() {}

    /**
     * onCreateView reads this flag back from the arguments, so the fragment expects to be created
     * through this factory.
     */
    public static MLScanCameraXFragment newInstance(boolean closePage) {
        MLScanCameraXFragment fragment = new MLScanCameraXFragment();
        Bundle args = new Bundle();
        args.putBoolean("NEED_CLOSE_PAGE_KEY", closePage);
        fragment.setArguments(args);
        return fragment;
    }

    // Keeps the frame with the most barcodes and shows the results after several frames.
    @Override
    public void onBarcodesDetected(List<Barcode> barcodes, Bitmap frameBitmap) {
        // Drops frames delivered while showResults is replacing the UI.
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
        // The check follows the increment, so counts 1 to 5 only collect and the sixth callback
        // shows the best of those six frames.
        if (frameCount > 5) {
            showResults();
        }
    }

    @Override
    public void onScanReset() {
        // Removing the frozen frame and icons first lets startScanAnimation pass its
        // empty-container check.
        if (resultContainer.getChildCount() > 0) {
            resultContainer.removeAllViews();
        }
        if (scanner != null) {
            startScanAnimation();
        }
    }

    /**
     * Built once on first call and reused after; the sweep bounds come from the container's
     * measured height at that moment, so a height of 0 would make both bounds 0. For a height of
     * 1600 the line runs from 400 to 1200 in 3 s and jumps back to 400 each cycle.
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
                    // Moves the line by its top margin and fades it in over the first 100 px (450
                    // gives 0.5) and out over the last 200 px (1100 gives 0.5); in between alpha
                    // is not set, so it keeps the last fade-in value.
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
     * Stops the camera and scan line, then acts on the kept barcodes: a lone one goes straight to
     * the result listener, any other count shows the kept frame stretched to the preview with an
     * icon per barcode.
     */
    public final void showResults() {
        //替换前先停止检测 避免回调时
        frameCount = -1;

        // The next round picks a frame afresh; frameCount goes back to 0 only at the end, so
        // callbacks stay blocked while views are built.
        maxBarcodeCount = 0;
        scanner.stopCamera();
        if (getScanLineAnimator().isRunning()) {
            getScanLineAnimator().cancel();
            scanLineView.setVisibility(View.GONE);
        }
        // Icons from an earlier round must go before new ones are added.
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
            // Width and height scale separately, so the frame fills the preview even when aspect
            // ratios differ; a 720×1280 frame on a 1080×1920 preview gives 1.5 for both.
            int w = previewView.getWidth();
            int h = previewView.getHeight();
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
                // Used as the icon's side length: half the smaller scaled side of the box, at
                // least 100 px; a 100×100 box at ratio 1.5 gives 75, raised to 100.
                float radius = Math.min(wRatio * width, hRatio * height) / 2f;
                radius = Math.max(radius, 100);
                // Box center in frame pixels, scaled to view pixels, then shifted by half the icon
                // size to center the icon; a box at (200, 300) has center (250, 350), scaled (375,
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
                // Each listener captures its own barcode's value, so a tap delivers that barcode.
                codeIcon.setOnClickListener((v) -> onBarcodeClicked(resultContent, v));
                resultContainer.addView(codeIcon);
            }
        }
        // Reopens collection; with maxBarcodeCount at 0, the first frame of the next round with
        // barcodes replaces the kept list.
        frameCount = 0;
    }

    /**
     * Does nothing while results are shown; otherwise starts the camera and restarts the scan line
     * from the top, cancelling a running sweep first so a repeated call never continues mid-sweep.
     */
    public final void startScanAnimation() {
        if (resultContainer.getChildCount() > 0) {
            return;
        }
        scanner.startCamera();
        if (getScanLineAnimator().isRunning()) {
            scanLineView.setVisibility(View.GONE);
            getScanLineAnimator().cancel();
        }
        if (!getScanLineAnimator().isRunning()) {
            scanLineView.setVisibility(View.VISIBLE);
            getScanLineAnimator().start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), Color.TRANSPARENT);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(getActivity());
        }
        // getArguments() must be non-null here, as newInstance ensures.
        needClosePage = getArguments().getBoolean("NEED_CLOSE_PAGE_KEY");
        View view = inflater.inflate(R.layout.fragment_ml_scan_camerax, container, false);
        previewView = view.findViewById(R.id.preview);
        // Releases a controller left from an earlier view before binding a new one to this
        // preview.
        if (scanner != null) {
            scanner.release();
        }
        scanner = new PreviewCameraController(getContext(), previewView, this);
        scanLineView = view.findViewById(R.id.img_scan_line);
        resultContainer = view.findViewById(R.id.container);
        // Deferred so the container has a measured height when the scan line animator is first
        // built.
        view.post(this::onPreviewReady);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanner.release();
    }

    private void onPreviewReady() {
        startScanAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera even when results are on screen; onResume starts it again only when
        // none are shown.
        scanner.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first start comes from onPreviewReady, after layout; a later resume starts again
        // what onPause stopped.
        if (scanLineAnimator != null) {
            // scanLineAnimator is non-null only after the first start, so this branch never builds
            // the animator before layout.
            startScanAnimation();
        }
    }

    /**
     * Delivers the tapped value and, when configured, finishes the activity, as the single-result
     * path in showResults does.
     */
    private void onBarcodeClicked(String displayValue, View v) {
        ScanResultManager.getInstance().getListener().onResult(displayValue);
        if (needClosePage && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Plain product, used to scale frame coordinates into view coordinates.
     */
    public final float multiply(float a, float b) {
        return a * b;
    }
}
