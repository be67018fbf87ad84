package com.brivatia.common.utils;

import android.app.Activity;
import android.content.Context;

import com.brivatia.pgymanager.activity.MainWebViewActivity;

/**
 * Status bar helpers of the common library.
 */
public class StatusBarUtil {

    public static int getStatusBarHeight(Context context) {
        return MainWebViewActivity.getStatusBarHeight(context);
    }

    public static void setDarkMode(Activity activity) {
        com.jaeger.library.StatusBarUtil.setDarkMode(activity);
    }

    public static void setColorNoTranslucent(Activity activity, int color) {
        com.jaeger.library.StatusBarUtil.setColorNoTranslucent(activity, color);
    }
}
