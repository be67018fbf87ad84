package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * Stand-in for the scan kit's embeddable camera view (stubs/). The camera is a device: the view is a
 * plain dark placeholder, and frames handed to onFrame are decoded for the requested types while
 * scanning is on; each frame with codes goes to the result callback.
 */
public class RemoteView extends FrameLayout {
    private final int scanTypes;
    private final boolean continuously;
    private OnResultCallback callback;
    private boolean scanning;

    private RemoteView(Activity context, int scanTypes, boolean continuously) {
        super(context);
        this.scanTypes = scanTypes;
        this.continuously = continuously;
        // A dark background stands where the kit's view shows the live camera preview; codes come
        // only from frames passed to onFrame.
        setBackgroundColor(Color.DKGRAY);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        scanning = true;
    }

    public void onResume() {
        scanning = true;
    }

    public void onPause() {
        scanning = false;
    }

    public void onStop() {
        scanning = false;
    }

    public void onDestroy() {
        scanning = false;
    }

    public void resumeContinuouslyScan() {
        scanning = true;
    }

    /** A camera frame. */
    public void onFrame(Bitmap frame) {
        if (!scanning) {
            return;
        }
        HmsScan[] found = FrameDecoder.decode(frame, scanTypes);
        if (found.length > 0 && callback != null) {
            scanning = continuously;
            callback.onResult(found);
        }
    }

    public static class Builder {
        private Activity context;
        private int scanTypes = HmsScan.QRCODE_SCAN_TYPE;
        private boolean continuously;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        /**
         * The rect is ignored, so the whole frame is decoded, whereas the kit limits scanning to
         * this box.
         */
        public Builder setBoundingBox(Rect rect) {
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            this.continuously = continuously;
            return this;
        }

        public Builder setFormat(int type, int... more) {
            scanTypes = type;
            for (int each : more) {
                scanTypes |= each;
            }
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, scanTypes, continuously);
        }
    }
}
