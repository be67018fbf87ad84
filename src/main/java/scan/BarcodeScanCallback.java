/*
 * Called once per analysed frame with ML Kit's Barcode list and that frame as a Bitmap.
 */
package scan;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

/**
 * The codes found in one camera frame, with the frame.
 */
public interface BarcodeScanCallback {
    void onBarcodesDetected(List<Barcode> barcodes, Bitmap frame);
}
