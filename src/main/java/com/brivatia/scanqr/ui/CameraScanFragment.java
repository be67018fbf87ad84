/*
 * Shows a full-screen camera preview surface with a looping scan-line animation drawn over it.
 * onCreateView inflates the layout, sizes the SurfaceView to a 9:16 box that covers the screen,
 * and keeps its SurfaceHolder. onResume calls onScanReset, which starts the animation at once if a
 * surface already exists. Otherwise it registers PreviewCallback so that surfaceCreated starts the
 * animation later. The surfaceReady flag is shared by the fragment and the callback, and it
 * decides which of these paths runs. onPause reverses the setup: it quits any decoder, closes the
 * camera manager, unregisters a callback that has not fired, cancels the animation and clears the
 * overlay container.
 */
package com.brivatia.scanqr.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivatia.common.utils.BuildConfig;
import app.util.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import camera.PreviewFrameDecoder;
import camera.CameraManager;
import listener.ScanListener;

/**
 * Fragment for camera scanning feature.
 */
public class CameraScanFragment extends BaseScanFragment {

    public SurfaceHolder surfaceHolder;

    public PreviewCallback previewCallback;

    /**
     * Quit and set to null by releaseCamera, so each assigned decoder is quit at most once.
     */
    public PreviewFrameDecoder scanner;

    public boolean surfaceReady; // Indicates if the preview surface is created

    public boolean needClosePage;

    public RelativeLayout container;

    public ImageView scanLine;

    public ValueAnimator scanAnimator;

    public CameraManager cameraManager;

    public CameraScanFragment() {
    }

    /**
     * Sizes the preview to a 9:16 box that covers the real display and centres the overflow with a
     * negative margin. A width or height of -1 is MATCH_PARENT. On a 1080x2340 screen widthScale
     * is 1.0 and heightScale is about 1.22, so the else branch runs: width is
     * (int)(1080*2340/1920) = 1316, height is full, and leftMargin is -(1316-1080)/2 = -118. On a
     * 1200x1920 screen the first branch runs: height is 2133 and topMargin is -106. Nothing
     * changes if the window service returns null.
     */
    public final void configurePreviewSize(SurfaceView previewView) {
        FrameLayout.LayoutParams cameraPreviewViewLayoutParams = (FrameLayout.LayoutParams)
                previewView.getLayoutParams();
        if (getContext().getSystemService(Context.WINDOW_SERVICE) != null) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            defaultDisplay.getRealSize(screenSize);
            float realScreenWidth = screenSize.x;
            float realScreenHeight = screenSize.y;
            LogUtils.logErrorTagged("Camera1ScanFragment", "screen width = " + realScreenWidth + " and height = " + realScreenHeight);
            // Scale of the screen relative to a 1080x1920 reference
            float widthScale = realScreenWidth / 1080;
            float heightScale = realScreenHeight / 1920;

            if (widthScale > heightScale) {
                cameraPreviewViewLayoutParams.width = -1;
                cameraPreviewViewLayoutParams.height = (int) (1920 * (realScreenWidth / 1080));
                int topMargin = (int) (-(cameraPreviewViewLayoutParams.height - realScreenHeight) / 2);
                LogUtils.logErrorTagged("Camera1ScanFragment", "topMargin = " + topMargin);
                // Only a negative margin is applied, so a screen that is exactly 9:16 (margin 0)
                // keeps the margin from the layout.
                if (topMargin < 0) {
                    cameraPreviewViewLayoutParams.topMargin = topMargin;
                }
                LogUtils.logErrorTagged("Camera1ScanFragment", "preview width = "
                        + cameraPreviewViewLayoutParams.width + " and height = " + cameraPreviewViewLayoutParams.height);
            } else {
                cameraPreviewViewLayoutParams.width = (int) (1080 * (realScreenHeight / 1920));
                cameraPreviewViewLayoutParams.height = -1;
                int leftMargin = (int) (-(cameraPreviewViewLayoutParams.width - realScreenWidth) / 2);
                LogUtils.logErrorTagged("Camera1ScanFragment", "leftMargin = " + leftMargin);
                if (leftMargin < 0) {
                    cameraPreviewViewLayoutParams.leftMargin = leftMargin;
                }
                LogUtils.logErrorTagged("Camera1ScanFragment", "preview width = "
                        + cameraPreviewViewLayoutParams.width + " and height = " + cameraPreviewViewLayoutParams.height);
            }
        }
    }


    /**
     * Builds the animator on the first call and reuses it after that, so its range stays fixed at
     * the container's measured height at that moment. It moves the scan line's topMargin linearly
     * from 25% to 75% of that height every 3 seconds and restarts at the start forever. For a 1000
     * px container the line runs from 250 to 750.
     */
    public final ValueAnimator getScanAnimator() {
        if (scanAnimator == null) {
            float distance = container.getMeasuredHeight() * 0.75f;
            float startPosition = container.getMeasuredHeight() * 0.25f;
            LogUtils.logErrorTagged("Camera1ScanFragment", "star position = " + startPosition + " and distance = " + distance);
            scanAnimator = ValueAnimator.ofFloat(startPosition, distance);
            scanAnimator.setDuration(3000L);
            scanAnimator.setInterpolator(new LinearInterpolator());
            scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanAnimator.setRepeatMode(ValueAnimator.RESTART);
            scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scanLine.getLayoutParams();
                    params.topMargin = (int) value;
                    scanLine.setLayoutParams(params);
                    // The line fades in over the first 100 px and fades out over the last 200 px,
                    // and keeps its last alpha in between. With a start of 250 and an end of 750,
                    // a value of 300 gives alpha 0.5, and a value of 650 gives (750-650)/200 =
                    // 0.5.
                    if (value - startPosition < 100) {
                        scanLine.setAlpha((value - startPosition) / 100);
                    } else if (distance - value < 200) {
                        scanLine.setAlpha((distance - value) / 200);
                    }

                }
            });
        }
        return scanAnimator;
    }

    /**
     * Does nothing while the animation is already running, so calls from both onScanReset and
     * surfaceCreated do not restart it. Any exception raised while building or starting the
     * animator is logged and dropped.
     */
    public final void startScanAnimation() {
        try {
            if (!getScanAnimator().isRunning()) {
                scanLine.setVisibility(View.VISIBLE);
                getScanAnimator().start();
            }
        } catch (Exception ignore) {
            LogUtils.logErrorTagged("Camera1ScanFragment", "init camera failure for " + ignore.getMessage());
        }
    }

    /**
     * Removes the callback only while no surface exists, because onScanReset adds it again on the
     * next resume. When a surface is live, the callback stays attached so that surfaceDestroyed
     * can still clear surfaceReady.
     */
    public final void releaseCamera() {
        if (scanner != null) {
            scanner.quit();
            scanner = null;
        }

        cameraManager.close();

        if (!surfaceReady) {
            surfaceHolder.removeCallback(previewCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), 0);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(getActivity());
        }
        // getArguments() must be non-null here, or this line throws.
        needClosePage = getArguments().getBoolean("NEED_CLOSE_PAGE_KEY");
        View root = inflater.inflate(R.layout.scan_model_fragment_for_camera_scan, container, false);
        this.container = root.findViewById(R.id.container);
        scanLine = root.findViewById(R.id.img_scan_line);
        cameraManager = new CameraManager();
        previewCallback = new PreviewCallback();

        SurfaceView preview = root.findViewById(R.id.tv_camera);
        // The layout params are adjusted before the view is attached, so the first layout pass
        // already uses them.
        configurePreviewSize(preview);
        LogUtils.logErrorTagged("Camera1ScanFragment", "camera preview width = "
                + preview.getMeasuredWidth() + " and height = " + preview.getMeasuredHeight());
        surfaceHolder = preview.getHolder();
        // Starts false. Only PreviewCallback.surfaceCreated sets it to true.
        surfaceReady = false;

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getScanAnimator().removeAllUpdateListeners();
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
        // Cancelling the animation and hiding the line lets the next startScanAnimation show the
        // line again and start from the beginning.
        if (getScanAnimator().isRunning()) {
            getScanAnimator().cancel();
            scanLine.setVisibility(View.GONE);
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onScanReset();
    }

    @Override
    public void onScanReset() {
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        // If a surface is present the animation starts now. Otherwise the callback is registered
        // and surfaceCreated will start the animation.
        if (surfaceReady) {
            startScanAnimation();
        } else {
            surfaceHolder.addCallback(previewCallback);
        }
    }


    /**
     * Callback for surface holder to be ready
     */
    public class PreviewCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A second surfaceCreated while the surface is already marked ready does nothing.
            if (!surfaceReady) {
                surfaceReady = true;
                startScanAnimation();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so that the next onScanReset registers the callback again instead of
            // starting the animation without a surface.
            surfaceReady = false;
            LogUtils.logErrorTagged("Camera1ScanFragment", "destroy surface");
        }
    }

    public ScanListener emptyListener = new ScanListener() {
    };


}
