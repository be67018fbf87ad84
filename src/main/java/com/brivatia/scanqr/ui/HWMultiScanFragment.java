/*
 * Shows a camera preview and passes it to a PreviewFrameDecoder in multi-code mode, which is given
 * the ScanResultView from the layout. onCreateView sizes the SurfaceView to cover the screen and
 * keeps its holder. onResume calls startScanner at once if a surface exists; otherwise it
 * registers PreviewCallback so that surfaceCreated calls it. The surfaceReady flag is shared with
 * the callback and picks that path. onPause quits and drops the decoder, closes the camera
 * manager, and unregisters a callback that has not fired.
 */
package com.brivatia.scanqr.ui;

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
import android.widget.FrameLayout;

import com.brivatia.common.utils.BuildConfig;
import app.util.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;
import com.brivatia.scanqr.widget.ScanResultView;

import camera.PreviewFrameDecoder;
import camera.CameraManager;

public class HWMultiScanFragment extends BaseScanFragment {

    public SurfaceHolder surfaceHolder;
    public PreviewCallback surfaceCallback;
    /**
     * Built by startScanner and set to null in onPause, so each resume starts with a new decoder.
     */
    public PreviewFrameDecoder decoder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. It decides whether onResume opens the
     * camera now or waits for the surface.
     */
    public boolean surfaceReady;
    public CameraManager scanManager;
    public int cameraId = -1;
    public int scanMode;
    public View rootView;
    public ScanResultView resultView;


    /**
     * Sizes the preview to a 9:16 box that covers the real display and centres the overflowing
     * side with a negative margin. A 1440x2560 screen is exactly 9:16, so both scales are 1.33 and
     * the else branch runs: width is 1440 and leftMargin is 0, so no margin is set. A 1080x2400
     * screen gives a width of 1350 and a leftMargin of -135.
     */
    public final void configurePreviewSize(SurfaceView previewView) {
        FrameLayout.LayoutParams cameraPreviewViewLayoutParams = (FrameLayout.LayoutParams)
                previewView.getLayoutParams();
        if (getActivity().getSystemService(Context.WINDOW_SERVICE) != null) {
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point screenSize = new Point();
            defaultDisplay.getRealSize(screenSize);
            float realScreenWidth = screenSize.x;
            float realScreenHeight = screenSize.y;
            // Scale of the screen relative to a 1080x1920 reference
            float widthScale = realScreenWidth / 1080;
            float heightScale = realScreenHeight / 1920;

            if (widthScale > heightScale) {
                cameraPreviewViewLayoutParams.width = -1;
                cameraPreviewViewLayoutParams.height = (int) (1920 * (realScreenWidth / 1080));
                int topMargin = (int) (-(cameraPreviewViewLayoutParams.height - realScreenHeight) / 2);
                if (topMargin < 0) {
                    cameraPreviewViewLayoutParams.topMargin = topMargin;
                }
            } else {
                cameraPreviewViewLayoutParams.width = (int) (1080 * (realScreenHeight / 1920));
                cameraPreviewViewLayoutParams.height = -1;
                int leftMargin = (int) (-(cameraPreviewViewLayoutParams.width - realScreenWidth) / 2);
                if (leftMargin < 0) {
                    cameraPreviewViewLayoutParams.leftMargin = leftMargin;
                }
            }
        }
    }

    /**
     * Opens the camera on the surface holder, so it must run only after a surface exists. The
     * decoder is built once, after open returns, and uses the same manager, mode and result view.
     * Any exception from either step is discarded; if open throws, decoder stays null.
     */
    public final void startScanner() {
        try {
            scanManager.open(surfaceHolder);

            if (decoder == null) {
                decoder = new PreviewFrameDecoder(getActivity(), scanManager, scanMode, resultView);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), 0);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(getActivity());
        }
        rootView = inflater.inflate(R.layout.fragment_for_hw_multi_scan, container, false);
        scanManager = new CameraManager();
        surfaceCallback = new PreviewCallback();

        SurfaceView preview = rootView.findViewById(R.id.surfaceView);
        configurePreviewSize(preview);
        surfaceHolder = preview.getHolder();
        surfaceReady = false;
        // scanMode and resultView are set before any surface exists, so they are ready when
        // startScanner first runs.
        scanMode = PreviewFrameDecoder.MULTI_MODE;

        resultView = rootView.findViewById(R.id.scan_result_view);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (decoder != null) {
            decoder.quit();
            decoder = null;
        }

        scanManager.close();

        // Only a callback that has not fired is removed, since onResume adds it again whenever no
        // surface exists.
        if (!surfaceReady) {
            surfaceHolder.removeCallback(surfaceCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (surfaceReady) {
            startScanner();
        } else {
            surfaceHolder.addCallback(surfaceCallback);
        }
    }


    public class PreviewCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Does nothing when the surface is already marked ready, so startScanner runs once for
            // each surface created.
            if (!surfaceReady) {
                surfaceReady = true;
                startScanner();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
            LogUtils.logErrorTagged("CommonActivity", "destroy surface");
        }
    }
}
