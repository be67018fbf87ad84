/*
 * Converts an NV21 preview buffer to a Bitmap by compressing it to JPEG and decoding that, then
 * turns it by the frame's rotation.
 */
package app.camera.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import frame.FrameMetadata;

public class BitmapUtils {

    /** An NV21 frame as an upright Bitmap, or null when it can't be converted. */
    public static Bitmap toBitmap(ByteBuffer data, FrameMetadata metadata) {
        byte[] nv21 = new byte[data.remaining()];
        // Copying through a duplicate leaves the caller's buffer position unchanged.
        data.duplicate().get(nv21);
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, metadata.width(), metadata.height(), null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!image.compressToJpeg(new Rect(0, 0, metadata.width(), metadata.height()), 80, jpeg)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        if (bitmap == null || metadata.rotationDegrees() == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(metadata.rotationDegrees());
        // At 90 degrees a 640x480 frame comes out 480x640. Filtering smooths the turned pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
