/*
 * Opens camera 0 on the first startPreview, sets its orientation, shows the preview on the surface
 * and sends frames to the CodeDecoder. stopPreview detaches the decoder before stopping. release
 * frees the camera so that the next startPreview opens it again.
 */
package scan;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

import app.util.DeviceUtil;

/** The back camera (android.hardware.Camera): its preview on a surface, frames to the decoder. */
public class ScanCameraManager {
    private final Context context;
    private Camera camera;

    public ScanCameraManager(Context context) {
        this.context = context;
    }

    public void startPreview(SurfaceHolder holder, CodeDecoder decoder) throws IOException {
        if (camera == null) {
            // Reused across calls until release(), so a second startPreview does not open the
            // camera twice.
            camera = Camera.open(0);
        }
        DeviceUtil.setCameraDisplayOrientation(0, camera, context);
        // Throws IOException if the surface cannot be used, and the exception goes to the caller.
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(decoder);
        camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) {
            // Detached first, so no frame reaches the decoder once the preview has stopped.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        try {
            if (camera != null) {
                // Camera.autoFocus throws a RuntimeException on failure, and it is swallowed here.
                camera.autoFocus(callback);
            }
        } catch (RuntimeException focusUnsupported) {
            // a fixed-focus camera
        }
    }

    public void release() {
        if (camera != null) {
            camera.release();
            // Nulled so that a second release does nothing and startPreview reopens the camera.
            camera = null;
        }
    }
}
