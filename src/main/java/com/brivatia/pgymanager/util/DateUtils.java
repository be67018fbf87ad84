/*
 * Derives a time value by subtracting the default zone's raw UTC offset from the current epoch
 * milliseconds.
 */
package com.brivatia.pgymanager.util;

import java.util.TimeZone;

public class DateUtils {

    /**
     * 获取系统当前的GMT时间
     *
     * @return 获取系统当前的GMT时间
     */
    public static long getSystemCurrentGMTTimeMillis() {
        // For a zone with a raw offset of +8 hours, this subtracts 28,800,000 ms. The raw offset
        // leaves out daylight saving.
        return System.currentTimeMillis() - getRawOffsetSecond();
    }

    /**
     * 获取时区偏移
     *
     * @return 时区偏移(毫秒)
     */
    public static int getRawOffsetSecond() {
        return TimeZone.getDefault().getRawOffset();
    }
}
