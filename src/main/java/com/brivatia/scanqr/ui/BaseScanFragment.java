/*
 * Abstract scan fragment that offers an optional reset hook with an empty default.
 */
package com.brivatia.scanqr.ui;

import androidx.fragment.app.Fragment;

abstract public class BaseScanFragment extends Fragment {

    /**
     * 默认空实现，子类按需重写
     */
    public void onScanReset() {

    }
}
