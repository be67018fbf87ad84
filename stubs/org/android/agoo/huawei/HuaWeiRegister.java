package org.android.agoo.huawei;

import android.app.Application;

/**
 * Stand-in for the push SDK's Huawei channel (stubs/: vendor push channels are not served). Without the
 * vendor's device services there is nothing to register with, so it does nothing.
 */
public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
