/*
 * Embeds an HMS Scan Kit RemoteView that scans the whole screen continuously for Codabar, Code 128
 * and QR codes, with a looping scan-line animation drawn over it. Each result callback stores
 * codes not seen before in scanResults, keyed by their original value, and counts the callback;
 * from the tenth callback on, the view is stopped. Fragment lifecycle calls are passed on to the
 * RemoteView. resumeScan restarts scanning and the animation, but only while the overlay container
 * is empty. It runs once after the view is posted and again on each onScanReset.
 */
package com.brivatia.scanqr.ui;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.brivatia.common.utils.BuildConfig;
import app.util.LogUtils;
import com.brivatia.common.utils.StatusBarUtil;
import com.brivatia.scanqr.R;

import java.util.HashMap;
import java.util.Map;

public class HWCustomScanViewFragment extends BaseScanFragment {

    public RemoteView scanView;

    public RelativeLayout container;

    public ImageView scanLine;

    public ValueAnimator scanAnimator;

    public FrameLayout previewContainer;

    /**
     * For each distinct original value the first HmsScan is kept, and later duplicates are
     * ignored.
     */
    public Map<String, HmsScan> scanResults = new HashMap<>();

    /**
     * Counts result callbacks, not codes: one callback that carries three codes adds one.
     */
    public int scanCount = 0;

    /**
     * Works like the camera fragment's animator. The first call fixes the range at 25% to 75% of
     * the container's measured height, with a 100 px fade-in and a 200 px fade-out.
     */
    public final ValueAnimator getScanAnimator() {
        if (scanAnimator == null) {
            float distance = container.getMeasuredHeight() * 0.75f;
            float startPosition = container.getMeasuredHeight() * 0.25f;
            scanAnimator = ValueAnimator.ofFloat(startPosition, distance);
            scanAnimator.setDuration(3000L);
            scanAnimator.setInterpolator(new LinearInterpolator());
            scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scanAnimator.setRepeatMode(ValueAnimator.RESTART);
            scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scanLine.getLayoutParams();
                    params.topMargin = (int) value;
                    scanLine.setLayoutParams(params);
                    if (value - startPosition < 100) {
                        scanLine.setAlpha((value - startPosition) / 100);
                    } else if (distance - value < 200) {
                        scanLine.setAlpha((distance - value) / 200);
                    }
                }
            });
        }
        return scanAnimator;
    }

    /**
     * Returns without doing anything while the overlay container holds views. Otherwise it resumes
     * continuous scanning and restarts the line. A running animation is cancelled first, so the
     * second check always passes and the line jumps back to its start position.
     */
    public final void resumeScan() {
        if (container.getChildCount() > 0) {
            return;
        }
        scanView.resumeContinuouslyScan();
        if (getScanAnimator().isRunning()) {
            scanLine.setVisibility(View.GONE);
            getScanAnimator().cancel();
        }
        if (!getScanAnimator().isRunning()) {
            scanLine.setVisibility(View.VISIBLE);
            getScanAnimator().start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtil.setColorNoTranslucent(getActivity(), 0);
        if (BuildConfig.hasM()) {
            StatusBarUtil.setDarkMode(getActivity());
        }
        View view = inflater.inflate(R.layout.fragment_hw_custom_scan, container, false);
        previewContainer = view.findViewById(R.id.preview);
        scanLine = view.findViewById(R.id.img_scan_line);
        this.container = view.findViewById(R.id.container);

        Rect rect = new Rect();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float density = getResources().getDisplayMetrics().density;
        // Sets the scan area to the full display in pixels: left and top are 0, and right and
        // bottom are the display width and height.
        rect.left = (int) (0 * density);
        rect.right = screenWidth;
        rect.top = 0;
        rect.bottom = screenHeight;

        scanView = new RemoteView.Builder().setContext(getActivity()).setBoundingBox(rect).setContinuouslyScan(true).
                setFormat(HmsScan.CODABAR_SCAN_TYPE, HmsScan.CODE128_SCAN_TYPE, HmsScan.QRCODE_SCAN_TYPE).build();
        scanView.onCreate(savedInstanceState);
        previewContainer.addView(scanView);
        scanView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                for (HmsScan scanResult : result) {
                    String scanStr = scanResult.getOriginalValue();
                    LogUtils.logErrorTagged("---", "scan value is " + scanStr);
                    if (!scanResults.containsKey(scanStr)) {
                        scanResults.put(scanStr, scanResult);
                    }
                }
                // From the tenth callback on, the view is stopped. scanCount is not reset here, so
                // every later callback stops the view again.
                scanCount++;
                if (scanCount >= 10) {
                    scanView.onStop();
                }
            }
        });
        // Deferred with post so that the first resumeScan, which fixes the animator's range, runs
        // after the view is attached rather than during inflation.
        view.post(() -> resumeScanOnPost());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanView.onDestroy();
        // Reads the field instead of calling getScanAnimator, so destroying the fragment never
        // creates an animator.
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
    }

    /**
     * This method and the other lifecycle overrides pass each call on to the RemoteView so that
     * its camera follows the fragment's state.
     */
    @Override
    public void onPause() {
        super.onPause();
        scanView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        scanView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        scanView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        scanView.onStop();
    }

    private void resumeScanOnPost() {
        resumeScan();
    }

    @Override
    public void onScanReset() {
        resumeScan();
    }
}
