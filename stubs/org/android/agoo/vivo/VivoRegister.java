package org.android.agoo.vivo;

import android.content.Context;

/**
 * Stand-in for the push SDK's vivo channel (stubs/: vendor push channels are not served). Without the
 * vendor's device services there is nothing to register with, so it does nothing.
 */
public class VivoRegister {
    public static void register(Context context) {
    }
}
