/*
 * Shows short or long toasts centred on screen, from either a string or a string resource; each
 * call creates a new Toast and stores it in mToast.
 */
package com.brivatia.pgymanager.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    private static Toast mToast;

    public static void showToastMessage(Context context, String s) {
        mToast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
        // Gravity CENTER with zero offsets places the toast in the middle of the screen instead of
        // near the bottom.
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    public static void showToastMessage(Context context, int resId) {
        mToast = Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    public static void showLongToastMessage(Context context, int resId) {
        mToast = Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

}
