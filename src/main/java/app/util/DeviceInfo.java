/*
 * Reads ANDROID_ID through the content resolver of the application from AppContext, so callers
 * need no context.
 */
package app.util;

import android.annotation.SuppressLint;
import android.provider.Settings;

/**
 * The device's id: the system's ANDROID_ID.
 */
public class DeviceInfo {

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        return Settings.Secure.getString(AppContext.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
