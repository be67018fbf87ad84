/*
 * Static helpers for screen size and px-to-dp conversion.
 */
package util;

import android.content.Context;

import app.util.DeviceUtil;

/**
 * Screen size in pixels and pixel to dp conversion.
 */
public class ScreenUtils {

    public static int pxToDp(Context context, int px) {
        // Divides by the display density and rounds. At density 3.0, 300 px gives 100 dp and 301
        // px gives 100.33, which rounds to 100.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Width comes from DeviceUtil, while height comes from display metrics.
     */
    public static int getScreenWidth(Context context) {
        return DeviceUtil.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
