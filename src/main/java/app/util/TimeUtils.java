/*
 * Supplies the default zone's raw UTC offset and the current time shifted back by it, ignoring
 * daylight saving.
 */
package app.util;

import java.util.TimeZone;

public class TimeUtils {

    public static int getTimezoneOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    /* 当前时间减去本地时区偏移 */
    public static long getCorrectedTimeMillis() {
        return System.currentTimeMillis() - getTimezoneOffset();
    }
}
