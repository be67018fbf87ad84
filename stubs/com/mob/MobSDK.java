package com.mob;

import android.content.Context;

/**
 * Stand-in for MobSDK (stubs/: not served). It keeps the application context for the share
 * stand-in and the user's answer to the privacy policy; it reaches no server.
 */
public class MobSDK {
    private static Context context;
    private static boolean policyGranted;

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext();
    }

    public static void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isPolicyGranted() {
        return policyGranted;
    }
}
