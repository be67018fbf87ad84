/*
 * startPreview opens the camera, sets its display orientation and records the preview size and
 * sensor turn in frameMetadata. Only then does it install onFrame, which wraps each frame with
 * that metadata for VisionFrameProcessor. The processor runs ML Kit through createTask and passes
 * non-empty results to the callback. zoom and focus change the open camera's parameters and do
 * nothing without one. stopPreview closes the camera but keeps the processor, while release stops
 * both.
 */
package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import app.camera.preview.VisionFrameProcessor;
import app.util.DeviceUtil;
import app.util.LogUtils;
import frame.FrameMetadata;
import scan.BarcodeScanCallback;

/**
 * The scan fragment's camera: the back camera previewing on a surface, each preview frame handed
 * to ML Kit's barcode scanner, the codes found handed to the callback on the main thread.
 */
public class SurfaceCameraController {
    private final Activity activity;
    private final CameraManager cameraManager = new CameraManager();
    private final VisionFrameProcessor<List<Barcode>> processor;
    /** The running preview's frame size and turn, read once when it starts. */
    private FrameMetadata frameMetadata;

    public SurfaceCameraController(Activity activity, BarcodeScanCallback callback) {
        this.activity = activity;
        // One ML Kit scanner serves every task for the controller's whole life.
        BarcodeScanner detector = BarcodeScanning.getClient();
        processor = new VisionFrameProcessor<List<Barcode>>(activity) {
            @Override
            public Task<List<Barcode>> createTask(InputImage img) {
                return detector.process(img);
            }

            @Override
            public void onSuccess(List<Barcode> results, Bitmap bitmap) {
                if (!results.isEmpty()) {
                    callback.onBarcodesDetected(results, bitmap);
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures are only logged, and the callback hears nothing.
                LogUtils.logErrorTagged("SurfaceCameraController", "barcode detection failed: " + e.getMessage());
            }
        };
    }

    public void startPreview(SurfaceHolder holder, int width, int height) {
        try {
            cameraManager.open(holder);
            Camera camera = cameraManager.camera();
            DeviceUtil.setCameraDisplayOrientation(0, camera, activity);
            Camera.Size size = camera.getParameters().getPreviewSize();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // The stored rotation is the sensor orientation that CameraInfo reports for camera 0.
            frameMetadata = new FrameMetadata(size.width, size.height, info.orientation);
            // Installed after frameMetadata is set, so onFrame never reads it unset on the first
            // start.
            cameraManager.setFrameCallback(this::onFrame);
        } catch (IOException | RuntimeException e) {
            // A failure is only printed, and no error reaches the caller.
            e.printStackTrace();
        }
    }

    private void onFrame(byte[] data, Camera camera) {
        // ByteBuffer.wrap shares the camera's array rather than copying it.
        processor.submitFrame(ByteBuffer.wrap(data), frameMetadata);
    }

    public void stopPreview() {
        cameraManager.close();
    }

    /** Zooms by the pinch's scale factor, within what the camera allows. */
    public void zoom(float scaleFactor) {
        Camera camera = cameraManager.camera();
        if (camera == null || !camera.getParameters().isZoomSupported()) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A zoom of 0 counts as 1 so a pinch can start from it: zoom 0 at 1.5 gives round(1.5) =
        // 2, and zoom 10 at 1.2 gives 12.
        int zoom = Math.round(Math.max(1, parameters.getZoom()) * scaleFactor);
        // Clamped to 0..max, so with a max of 30 a value of 35 becomes 30.
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), zoom)));
        camera.setParameters(parameters);
    }

    /** Focuses on the touched point of the preview. */
    public void focus(float x, float y) {
        Camera camera = cameraManager.camera();
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Camera areas run from -1000 to 1000 across the preview.
            int width = activity.getWindow().getDecorView().getWidth();
            int height = activity.getWindow().getDecorView().getHeight();
            // The touch maps across the window: on a 1080-wide window, x 540 gives 0 and x 1080
            // gives 1000.
            int cx = width > 0 ? (int) (x / width * 2000 - 1000) : 0;
            int cy = height > 0 ? (int) (y / height * 2000 - 1000) : 0;
            // A 200-unit square around the point, cut at the edges: cx 950 gives a right edge of
            // 1000 and a left edge of 850.
            Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100), Math.min(1000, cx + 100), Math.min(1000, cy + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(parameters);
        }
        // Focus runs even when focus areas are not supported, with no completion callback.
        camera.autoFocus(null);
    }

    public void release() {
        cameraManager.close();
        // The camera closes first, so no frame is submitted after the processor stops.
        processor.stop();
    }
}
