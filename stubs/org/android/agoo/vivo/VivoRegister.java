package org.android.agoo.vivo;

import android.content.Context;

/**
 * Stand-in for the push SDK's vivo channel (stubs/: vendor push channels are not served; they need
 * the vendor's device services). It only records that the channel was registered.
 */
public class VivoRegister {
    private static boolean registered;

    public static void register(Context context) {
        registered = true;
    }

    public static boolean isRegistered() {
        return registered;
    }
}
