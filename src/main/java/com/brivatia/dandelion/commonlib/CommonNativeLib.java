/*
 * Loads the native library commonlib when the class is first initialized. It declares three native
 * getters, each of which returns a string for one of the integer type codes below.
 */
package com.brivatia.dandelion.commonlib;

public class CommonNativeLib {

    static {
        // Runs once, the first time the class is used. If the library cannot be loaded, the JVM
        // throws UnsatisfiedLinkError.
        System.loadLibrary("commonlib");
    }

    /**
     * Type codes to pass to the native getters. The numbering jumps from 7 to 10.
     */
    public static final int TYPE_WECHATID = 1;
    public static final int TYPE_UMENG_APPKEY = 2;
    public static final int TYPE_UMENG_SECRET = 3;
    public static final int TYPE_OPPO_APPID = 4;
    public static final int TYPE_OPPO_APPKEY = 5;
    public static final int TYPE_MI_APPID = 6;
    public static final int TYPE_MI_APPKEY = 7;
    public static final int TYPE_QUICK_LOGIN_PHONE_SECRET = 10;

    public static native String getHSKManagerAppId(int type);

    public static native String getPGYManagerAppidOrSecret(int type);

    public static native String getPGYAppIdOrSecret(int type);
}
