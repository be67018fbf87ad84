/*
 * Registers itself as the camera's frame callback on construction and starts its decode thread.
 * Each frame is decoded with CodeDecoder on that thread. The results are wrapped as HmsScan and
 * shown through runOnUiThread. quit removes the callback and stops the thread.
 */
package camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

import com.brivatia.scanqr.widget.ScanResultView;
import com.google.zxing.Result;
import com.huawei.hms.ml.scan.HmsScan;

import scan.CodeDecoder;

/**
 * Decodes the camera's frames on a thread of its own and shows the codes found on the result view.
 * MULTI_MODE finds every code in a frame; any other mode the first one.
 */
public class PreviewFrameDecoder implements Camera.PreviewCallback {
    public static final int MULTI_MODE = 444;
    private final Activity activity;
    private final CameraManager cameraManager;
    private final int mode;
    private final ScanResultView resultView;
    private final HandlerThread thread = new HandlerThread("scan-decode");
    private final Handler decodeHandler;
    /**
     * Set on the camera callback thread and cleared on the decode thread, hence volatile.
     */
    private volatile boolean busy;

    public PreviewFrameDecoder(Activity activity, CameraManager cameraManager, int mode, ScanResultView resultView) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        this.mode = mode;
        this.resultView = resultView;
        thread.start();
        decodeHandler = new Handler(thread.getLooper());
        cameraManager.setFrameCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive while one is decoding are dropped, so at most one decode is queued.
        if (busy || data == null) {
            return;
        }
        // Read on the callback thread before posting, so the decode uses this frame's size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        busy = true;
        decodeHandler.post(() -> {
            HmsScan[] found = decode(data, size.width, size.height);
            // Cleared before showing, so the next frame can start decoding while the view updates.
            busy = false;
            if (found.length > 0) {
                activity.runOnUiThread(() -> resultView.show(found));
            }
        });
    }

    private HmsScan[] decode(byte[] data, int width, int height) {
        Result[] results = CodeDecoder.decodeFrame(data, width, height, mode == MULTI_MODE);
        HmsScan[] scans = new HmsScan[results.length];
        for (int i = 0; i < results.length; i++) {
            // Every result is labelled QRCODE_SCAN_TYPE, whatever format CodeDecoder found.
            scans[i] = new HmsScan(results[i].getText(), HmsScan.QRCODE_SCAN_TYPE);
        }
        return scans;
    }

    public void quit() {
        // The callback is removed first so no new frame posts to the thread after its looper
        // quits, which drops any queued decode.
        cameraManager.setFrameCallback(null);
        thread.quit();
    }
}
