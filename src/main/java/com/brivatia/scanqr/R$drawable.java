package com.brivatia.scanqr;

/**
 * Drawable resource ids for the scan module; use the names, not the numbers.
 */
public final class R$drawable {
    public static final int shape_test_img = 2131231157;
    public static final int scan_module_multiple_code_icon = 2131231129;
    public static final int scan_moudle_animate_icon = 2131231130;
}
