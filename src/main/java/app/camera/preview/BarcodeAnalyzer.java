/*
 * analyze drops frames while inactive. Otherwise it converts the frame, runs the scanner, and
 * report posts non-empty results through the attached view. The frame is closed only once the
 * scanner's task completes, so CameraX holds back further frames until then.
 */
package app.camera.preview;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Finds barcodes in camera frames with ML Kit. Each frame's codes, with the frame as a bitmap, go
 * to the listener on the main thread, through the view the analyzer is attached to.
 */
public class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
    private final BarcodeScanner scanner = BarcodeScanning.getClient();
    /**
     * Volatile since setActive may run on a different thread from analyze, which reads it on every
     * frame.
     */
    private volatile boolean active;
    private View view;
    private AnalysisListener listener;

    public interface AnalysisListener {
        void onBarcodes(Bitmap bitmap, List<Barcode> results);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void attachTo(View view) {
        this.view = view;
    }

    public void setListener(AnalysisListener listener) {
        this.listener = listener;
    }

    @Override
    @ExperimentalGetImage
    public void analyze(@NonNull ImageProxy image) {
        // Closing right away hands the frame back so the next one can arrive.
        if (!active || image.getImage() == null) {
            image.close();
            return;
        }
        // The bitmap is taken before scanning because the frame is closed when the task completes.
        Bitmap bitmap = image.toBitmap();
        InputImage input = InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());
        scanner.process(input)
                .addOnSuccessListener(barcodes -> report(bitmap, barcodes))
                .addOnCompleteListener(task -> image.close());
    }

    private void report(Bitmap bitmap, List<Barcode> barcodes) {
        // The view is read once into a local so the null check and the post use the same one.
        View target = view;
        if (target != null && listener != null && !barcodes.isEmpty()) {
            target.post(() -> {
                // Checked again because the listener may be cleared before the posted runnable
                // runs.
                if (listener != null) {
                    listener.onBarcodes(bitmap, barcodes);
                }
            });
        }
    }
}
