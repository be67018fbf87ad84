package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Huawei scan kit's scan screen (stubs/). Its camera view is a plain placeholder
 * (the camera is a device); each frame handed to onFrame is decoded with ZXing for the requested
 * code types, and the first code found is the screen's result under "SCAN_RESULT".
 */
public class ScanKitActivity extends Activity {
    public static final String SCAN_TYPES = "scan_types";
    private final MultiFormatReader reader = new MultiFormatReader();
    private int scanTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanTypes = getIntent().getIntExtra(SCAN_TYPES, HmsScan.QRCODE_SCAN_TYPE);
        TextView camera = new TextView(this);
        camera.setText("Camera");
        camera.setGravity(Gravity.CENTER);
        camera.setTextColor(Color.WHITE);
        camera.setBackgroundColor(Color.DKGRAY);
        setContentView(camera);
        List<BarcodeFormat> formats = new ArrayList<>();
        add(formats, HmsScan.QRCODE_SCAN_TYPE, BarcodeFormat.QR_CODE);
        add(formats, HmsScan.CODE39_SCAN_TYPE, BarcodeFormat.CODE_39);
        add(formats, HmsScan.CODE93_SCAN_TYPE, BarcodeFormat.CODE_93);
        add(formats, HmsScan.CODE128_SCAN_TYPE, BarcodeFormat.CODE_128);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    private void add(List<BarcodeFormat> formats, int type, BarcodeFormat format) {
        if ((scanTypes & type) != 0) {
            formats.add(format);
        }
    }

    /** A camera frame: a code of a requested type ends the scan with it as the result. */
    public void onFrame(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))));
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan(result.getText(), typeOf(result.getBarcodeFormat()))));
            finish();
        } catch (NotFoundException none) {
            // no code of the requested types in view: keep scanning
        } finally {
            reader.reset();
        }
    }

    private static int typeOf(BarcodeFormat format) {
        switch (format) {
            case CODE_39:
                return HmsScan.CODE39_SCAN_TYPE;
            case CODE_93:
                return HmsScan.CODE93_SCAN_TYPE;
            case CODE_128:
                return HmsScan.CODE128_SCAN_TYPE;
            default:
                return HmsScan.QRCODE_SCAN_TYPE;
        }
    }
}
