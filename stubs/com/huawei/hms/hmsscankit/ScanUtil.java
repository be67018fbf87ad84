package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

/**
 * Stand-in for the Huawei scan kit's entry point (stubs/): opens the kit's scan screen for a result
 * (ScanKitActivity), which answers with "SCAN_RESULT".
 */
public class ScanUtil {
    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class).putExtra(ScanKitActivity.SCAN_TYPES, options.scanTypes);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }
}
