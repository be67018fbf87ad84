/*
 * Shows a button that opens the HMS Scan Kit default scan screen for Code 128, Code 93 and Code 39
 * barcodes, and shows the decoded text in a toast when that screen returns.
 */
package com.brivatia.scanqr.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.brivatia.pgymanager.util.ToastUtils;
import com.brivatia.scanqr.R;

public class HWScanActivity extends AppCompatActivity {

    private void onScanClick(View view) {
        startHmsScan();
    }

    public final void startHmsScan() {
        // Request code 10001 must match the one checked in onActivityResult.
        ScanUtil.startScan(this, 10001,new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.CODE128_SCAN_TYPE,
                HmsScan.CODE93_SCAN_TYPE, HmsScan.CODE39_SCAN_TYPE).create());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are ignored. On success the result is read as an
        // HmsScan extra, and its original value is shown.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            HmsScan hmsScan = data.getParcelableExtra("SCAN_RESULT");
            ToastUtils.showToastMessage(this, hmsScan.originalValue);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hwscan);

        findViewById(R.id.tv_scan).setOnClickListener(this::onScanClick);
    }
}
