/*
 * Camera preview view for code scanning. open starts the decoder and adds a SurfaceView the first
 * time. When that surface reports a size, surfaceChanged restarts the preview with the decoder
 * attached and begins autofocus. Each finished focus schedules the next one 1500 ms later, so
 * focusing repeats for as long as the preview runs. releaseCamera stops the focus loop, decoder,
 * preview and camera in that order; it is reached through close or detachment from the window.
 */
package com.brivatia.pgymanager.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import scan.ScanCameraManager;
import scan.CodeDecoder;
import android.view.SurfaceView;

import com.brivatia.pgymanager.activity.NewScanQRCodeActivity;

public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback {
    public ScanCameraManager cameraManager;
    public CodeDecoder decoder;
    /**
     * Posts focusRunnable 1500 ms after every focus attempt, whether or not it succeeded; together
     * with focusRunnable this forms the repeating focus loop.
     */
    public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            postDelayed(focusRunnable, 1500);
        }
    };
    public Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Restarts focusing with the same callback, which keeps the loop going.
            cameraManager.autoFocus(autoFocusCallback);
        }
    };

    public CameraPreview(@NonNull Context context) {
        this(context, null);
    }

    public CameraPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cameraManager = new ScanCameraManager(context);
        decoder = new CodeDecoder();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        // Any running preview is stopped before restarting, so a size change restarts the preview
        // cleanly.
        cameraManager.stopPreview();
        openCamera(holder);
    }

    public final void openCamera(SurfaceHolder holder) {
        // Failures are printed and swallowed, which leaves the preview off without telling the
        // caller.
        try {
            cameraManager.startPreview(holder, decoder);
            cameraManager.autoFocus(autoFocusCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void releaseCamera() {
        // The pending focus step is removed first so it cannot reach the camera after release.
        removeCallbacks(focusRunnable);
        decoder.stop();
        cameraManager.stopPreview();
        cameraManager.release();
    }

    @Override
    public void onDetachedFromWindow() {
        // The camera is released before the view leaves its window.
        releaseCamera();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void setScanCallback(NewScanQRCodeActivity.ScanResultCallback scanCallback) {
        decoder.setScanCallback(scanCallback);
    }

    /**
     * Shows the preview on a surface of its own; the camera opens when the surface is ready. False
     * when the device has no camera.
     */
    public boolean open() {
        // Returns false without touching the decoder or view when the device has no camera.
        if (Camera.getNumberOfCameras() == 0) {
            return false;
        }
        decoder.start();
        if (getChildCount() == 0) {
            SurfaceView surface = new SurfaceView(getContext());
            surface.getHolder().addCallback(this);
            addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            // the surface stays while the camera is closed: open it there again
            SurfaceHolder holder = ((SurfaceView) getChildAt(0)).getHolder();
            // The camera reopens here only if the surface is still valid; otherwise it waits for
            // surfaceChanged.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                openCamera(holder);
            }
        }
        return true;
    }

    public void close() {
        releaseCamera();
    }
}
