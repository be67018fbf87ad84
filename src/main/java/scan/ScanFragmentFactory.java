/*
 * A singleton that builds a new MLScanCameraXFragment for each request. It first stores the given
 * listener in ScanResultManager.
 */
package scan;

import com.brivatia.scanqr.ui.BaseScanFragment;
import com.brivatia.scanqr.ui.MLScanCameraXFragment;

import result.ScanResultListener;
import result.ScanResultManager;

/**
 * Makes the scan fragment (CameraX with ML Kit) and registers where its result goes. The fragment
 * leaves the page open: the hosting screen decides what follows a result.
 */
public class ScanFragmentFactory {
    private static final ScanFragmentFactory INSTANCE = new ScanFragmentFactory();

    public static ScanFragmentFactory getInstance() {
        return INSTANCE;
    }

    public BaseScanFragment createFragment(ScanResultListener listener) {
        // The listener is global, so the latest call's listener receives results from any scan
        // fragment and replaces the earlier one.
        ScanResultManager.getInstance().setListener(listener);
        return MLScanCameraXFragment.newInstance(false);
    }
}
