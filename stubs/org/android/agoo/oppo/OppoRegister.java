package org.android.agoo.oppo;

import android.content.Context;

/**
 * Stand-in for the push SDK's OPPO channel (stubs/: vendor push channels are not served). Without the
 * vendor's device services there is nothing to register with, so it does nothing.
 */
public class OppoRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
