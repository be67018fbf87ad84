/*
 * Fetches string values from a native library by number, checks and strips them with
 * ChecksumCodec, and caches the ones that pass so later calls skip the native call. Each public
 * getter passes one fixed number into the shared lookup. A static flag records whether the latest
 * lookup produced a value.
 */
package com.brivatia.pgymanager.util;

import com.brivatia.dandelion.commonlib.CommonNativeLib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.ChecksumCodec;

/**
 * 从 Native 层读取 AppId / AppSecret，校验后缓存。
 */
public final class CommonNativeHelper {

    /**
     * Set on every lookup path, including cache hits, so it reflects only the most recent call
     * from any thread.
     */
    private static volatile boolean sLastVerifyOk = false;

    /** 校验通过的值按编号缓存，避免重复调用 JNI。 */
    private static final Map<Integer, String> CACHE =
            new ConcurrentHashMap<Integer, String>();

    private CommonNativeHelper() {
    }

    public static String getWechatId() {
        return getValueFromNative(1);
    }

    public static String getUmengAppKey() {
        return getValueFromNative(2);
    }

    public static String getUmengSecret() {
        return getValueFromNative(3);
    }

    public static String getQuickLoginPhoneSecret() {
        return getValueFromNative(10);
    }

    private static String getValueFromNative(int signature) {
        String cached = CACHE.get(signature);
        if (cached != null) {
            sLastVerifyOk = true;
            return cached;
        }
        String raw;
        try {
            raw = CommonNativeLib.getPGYManagerAppidOrSecret(signature);
        } catch (Throwable t) {
            sLastVerifyOk = false;
            return null;
        }
        String value = ChecksumCodec.checkAndStripChecksum(raw);
        sLastVerifyOk = (value != null);
        // Only values that pass are cached; a failed check or native error leaves no entry, so the
        // next call tries the native side again.
        if (value != null) {
            CACHE.put(signature, value);
        }
        return value;
    }

    /** 上次取值时校验是否通过。 */
    public static boolean isLastVerifyOk() {
        return sLastVerifyOk;
    }
}
