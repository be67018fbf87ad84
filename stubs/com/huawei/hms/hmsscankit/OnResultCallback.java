package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

/** Stand-in for the scan kit's result callback (stubs/): the codes found in one frame. */
public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
