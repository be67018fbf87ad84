/*
 * Hosts the scan screen by placing an HWMultiScanFragment into its layout's container when the
 * view is set up.
 */
package com.brivatia.scanqr.ui;

import com.brivatia.basevpn.mvvm.BaseActivity;
import com.brivatia.scanqr.R;

public class ScanActivity extends BaseActivity {


    @Override
    public int getLayoutId() {
        return R.layout.scan_model_activity_for_scan;
    }

    @Override
    public void initView() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new HWMultiScanFragment()).commit();
    }
}
