/*
 * Converts strings to numbers and dates without throwing. Each number parser returns the caller's
 * default, or 0 in the one-argument overloads, when the input is null, empty or unparsable. The
 * date helpers parse with SimpleDateFormat in the default locale and time zone and return epoch
 * milliseconds, or 0 on failure. getCurrentDate formats today as yyyy-MM-dd.
 */
package com.brivatia.pgymanager.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 数据转换工具类
 */

public class DataFormatUtils {


    /**
     * 字符串转成整型
     *
     * @param value        字符串值
     * @param defaultValue 默认值
     *
     * @return 转换后的值
     */
    public static int string2Int(String value, int defaultValue) {
        // TextUtils.isEmpty covers both null and "". Any parse exception returns defaultValue, for
        // example "12a", " 5" with a space, or "3000000000", which is beyond int range.
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * 字符串转成整型
     *
     * @param value 字符串值
     *
     * @return 转换后的值
     */
    public static int string2Int(String value) {
        // Because the fallback is 0, callers cannot tell a real "0" from bad input.
        return string2Int(value, 0);
    }


    /**
     * 字符转成长整型
     *
     * @param value        字符
     * @param defaultValue 默认值
     *
     * @return 转换后的值
     */
    public static long string2Long(String value, long defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * 字符转成浮点型
     *
     * @param value 字符
     * @param defaultValue 默认值
     *
     *
     * @return 转换后的值
     */
    public static float string2Float(String value, float defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3"
                // and "NaN". These parse instead of falling back.
                return Float.parseFloat(value);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * 字符转成长整型
     *
     * @param value 字符
     *
     *
     * @return 转换后的值
     */
    public static long string2Long(String value) {
        return string2Long(value, 0);
    }

    /**
     * 日期转毫秒数
     *
     * @param timeString 时间
     *
     * @return 毫秒数
     */
    public static long dataTransSecond(String timeString) {
        if (!TextUtils.isEmpty(timeString)) {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads. The result is local midnight of the parsed day in the default time
            // zone. DateFormat.parse(String) may stop before the end of the text, so trailing text
            // after a valid date is ignored.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                return format.parse(timeString).getTime();
            } catch (ParseException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 日期转毫秒数
     *
     * @param timeString   时间
     * @param formatString 时间格式
     *
     * @return 毫秒数
     */
    public static long dataTransSecond(String timeString, String formatString) {
        if (!TextUtils.isEmpty(timeString)) {
            // Only ParseException is caught. An invalid pattern throws IllegalArgumentException
            // from the SimpleDateFormat constructor, and that exception reaches the caller.
            SimpleDateFormat format = new SimpleDateFormat(formatString, Locale.getDefault());
            try {
                return format.parse(timeString).getTime();
            } catch (ParseException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 字符转成byte型
     *
     * @param value        字符
     * @param defaultValue 默认值
     *
     * @return 转换后的值
     */
    public static byte string2Byte(String value, byte defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // The byte range is -128 to 127, so "200" fails and returns defaultValue.
                return Byte.parseByte(value);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * 字符转成byte型
     *
     * @param value 字符
     *
     *
     * @return 转换后的值
     */
    public static byte string2Byte(String value) {
        return string2Byte(value, (byte) 0);
    }

    public static String getCurrentDate(){
        // Uses the device clock and default time zone, so the date can differ from a server's date
        // near midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(new Date());
    }

}
