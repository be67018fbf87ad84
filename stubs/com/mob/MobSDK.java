package com.mob;

import android.content.Context;

/**
 * Stand-in for MobSDK (stubs/: not served). It keeps the application context for the share
 * stand-in; the policy answer has no server to go to.
 */
public class MobSDK {
    private static Context context;

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext();
    }

    /**
     * Sends and keeps nothing, unlike the SDK, which records the user's privacy-policy answer with
     * its service.
     */
    public static void submitPolicyGrantResult(boolean granted) {
    }

    public static Context getContext() {
        return context;
    }
}
