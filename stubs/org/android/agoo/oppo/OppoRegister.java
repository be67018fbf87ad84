package org.android.agoo.oppo;

import android.content.Context;

/**
 * Stand-in for the push SDK's OPPO channel (stubs/: vendor push channels are not served; they need
 * the vendor's device services). It only records that the channel was registered.
 */
public class OppoRegister {
    private static boolean registered;

    public static void register(Context context, String appId, String appKey) {
        registered = true;
    }

    public static boolean isRegistered() {
        return registered;
    }
}
