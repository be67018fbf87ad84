/*
 * Two volatile flags are shared between the camera callback thread and the single decode thread.
 * busy drops frames while one is being decoded, and running is cleared by the first result so
 * later frames are ignored until start() is called. The result is posted to the main thread.
 */
package scan;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.brivatia.pgymanager.activity.NewScanQRCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes preview frames (NV21) with ZXing, one at a time on its own thread, and hands the first
 * code found to the callback on the main thread; after a result it waits for start() again.
 */
public class CodeDecoder implements Camera.PreviewCallback {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NewScanQRCodeActivity.ScanResultCallback scanCallback;
    /**
     * Starts true, so frames are decoded as soon as this is the preview callback, without a call
     * to start().
     */
    private volatile boolean running = true;
    /**
     * Frames that arrive during a decode are dropped, not queued, so the executor never holds more
     * than one pending frame.
     */
    private volatile boolean busy;

    public void setScanCallback(NewScanQRCodeActivity.ScanResultCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!running || busy || data == null) {
            return;
        }
        // Read on the camera thread before the hand-off, since the decode needs the frame size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        busy = true;
        executor.execute(() -> {
            String text = decode(data, size.width, size.height);
            // Cleared before any result is posted, so the next frame can be accepted at once.
            // After a result, running is false and that frame is refused anyway.
            busy = false;
            // running is checked again so that a stop() during the decode discards its result.
            if (text != null && running) {
                running = false;
                mainHandler.post(() -> {
                    // The callback is read when the post runs, not when the frame arrived.
                    if (scanCallback != null) {
                        scanCallback.onScanResult(text);
                    }
                });
            }
        });
    }

    private String decode(byte[] data, int width, int height) {
        Result[] found = decodeFrame(data, width, height, false);
        // Only the first code is kept.
        return found.length > 0 ? found[0].getText() : null;
    }

    /** The codes in an NV21 frame: every one, or the first one found; none if there are none. */
    public static Result[] decodeFrame(byte[] data, int width, int height, boolean every) {
        // Only the first width*height bytes are read as luminance, which is the NV21 Y plane. A
        // 1280x720 frame uses 921,600 of its 1,382,400 bytes, and the crop is the whole frame.
        BinaryBitmap frame = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // Both paths throw NotFoundException when nothing is found, and that gives an empty
            // array instead. A single decode is wrapped in a one-element array.
            return every ? new GenericMultipleBarcodeReader(reader).decodeMultiple(frame) : new Result[]{reader.decode(frame)};
        } catch (NotFoundException none) {
            return new Result[0];
        }
    }
}
