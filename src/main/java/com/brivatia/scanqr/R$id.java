package com.brivatia.scanqr;

/**
 * View ids for the scan layouts; code looks views up by these names, never by number.
 */
public final class R$id {
    public static final int code_view = 2131296454;
    public static final int container = 2131296459;
    public static final int img_scan_line = 2131296652;
    public static final int rim = 2131296886;
    public static final int scan_result_view = 2131296922;
    public static final int surfaceView = 2131297016;
    public static final int tv_camera = 2131297081;
    public static final int tv_scan = 2131297135;
    public static final int preview = 2131296867;
}
