/*
 * Opens the camera, attaches it to a surface and starts the preview. It holds the frame callback
 * so the callback can be set before or after opening.
 */
package camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/** The back camera (android.hardware.Camera) previewing on a surface; its frames go to one callback. */
public class CameraManager {
    private Camera camera;
    private Camera.PreviewCallback frameCallback;

    public void open(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera 0 is opened once and reused by later open calls until close.
            camera = Camera.open(0);
        }
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(frameCallback);
        camera.startPreview();
    }

    public void setFrameCallback(Camera.PreviewCallback frameCallback) {
        this.frameCallback = frameCallback;
        if (camera != null) {
            camera.setPreviewCallback(frameCallback);
        }
    }

    public Camera camera() {
        return camera;
    }

    public void close() {
        if (camera != null) {
            // The callback is cleared before stopping, and the field is nulled after release so
            // the next open reopens the camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
