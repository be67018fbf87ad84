package com.brivatia.scanqr;

/**
 * Layout resource ids for the scan screens and fragments; refer to them by name only.
 */
public final class R$layout {
    public static final int activity_camera2 = 2131492896;
    public static final int activity_hwscan = 2131492903;
    public static final int fragment_for_hw_multi_scan = 2131492957;
    public static final int fragment_hw_custom_scan = 2131492958;
    public static final int fragment_ml_scan_camerax = 2131492961;
    public static final int scan_model_activity_for_scan = 2131493039;
    public static final int scan_model_fragment_for_camera_scan = 2131493040;
    public static final int scan_model_fragment_for_scan = 2131493041;
}
