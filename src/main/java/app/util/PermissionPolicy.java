/*
 * On Android 10 and above both methods return true. From 6 to 9 only shouldRequest does, and below
 * 6 neither does.
 */
package app.util;

import android.os.Build;

/**
 * Which Android versions ask for runtime permissions at start.
 */
public class PermissionPolicy {

    /** From Android 10 the app keeps its files in app-specific storage and asks for nothing at start. */
    public static boolean shouldSkipRequest() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Runtime permissions exist from Android 6. */
    public static boolean shouldRequest() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
