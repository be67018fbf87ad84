package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * Stand-in for the Huawei scan kit's scan screen (stubs/). Its camera view is a plain placeholder
 * (the camera is a device); each frame handed to onFrame is decoded for the requested code types,
 * and the first code found is the screen's result under "SCAN_RESULT".
 */
public class ScanKitActivity extends Activity {
    public static final String SCAN_TYPES = "scan_types";
    private int scanTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanTypes = getIntent().getIntExtra(SCAN_TYPES, HmsScan.QRCODE_SCAN_TYPE);
        // A text placeholder stands where the kit's scan screen shows the live camera preview;
        // codes come only from frames passed to onFrame.
        TextView camera = new TextView(this);
        camera.setText("Camera");
        camera.setGravity(Gravity.CENTER);
        camera.setTextColor(Color.WHITE);
        camera.setBackgroundColor(Color.DKGRAY);
        setContentView(camera);
    }

    /** A camera frame: a code of a requested type ends the scan with it as the result. */
    public void onFrame(Bitmap frame) {
        HmsScan[] found = FrameDecoder.decode(frame, scanTypes);
        if (found.length > 0) {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", found[0]));
            finish();
        }
    }
}
