package org.android.agoo.huawei;

import android.app.Application;

/**
 * Stand-in for the push SDK's Huawei channel (stubs/: vendor push channels are not served; they need
 * the vendor's device services). It only records that the channel was registered.
 */
public class HuaWeiRegister {
    private static boolean registered;

    public static void register(Application application) {
        registered = true;
    }

    public static boolean isRegistered() {
        return registered;
    }
}
