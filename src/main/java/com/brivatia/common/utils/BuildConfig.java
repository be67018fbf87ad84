package com.brivatia.common.utils;

import android.os.Build;

/**
 * Android version checks.
 */
public class BuildConfig {

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
