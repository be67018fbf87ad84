/*
 * Thin logging front end with two global switches. IS_LOGCAT sends calls either to writeLogcat or
 * to writeLog. IS_DEBUG decides whether debug-level messages reach logcat at all. Both are
 * volatile so a change from one thread is seen by others.
 */
package com.brivatia.pgymanager.util;

import android.util.Log;

public class LogUtil {

    /**
     * The levels are single bits, but writeLogcat matches exact values, so a combined level such
     * as 0x0003 is neither info nor warn. It falls to the default branch and is logged with Log.d
     * only when IS_DEBUG is true.
     */
    public static final int FLAG_LOG_INFO = 0x0001;
    public static final int FLAG_LOG_WARN = 0x0002;
    public static final int FLAG_LOG_ERROR = 0x0004;
    public static final int FLAG_LOG_DEBUG = 0x0008;
    public static final int FLAG_LOG_VERBOSE = 0x0010;

    public static volatile boolean IS_DEBUG = true;
    public static volatile boolean IS_LOGCAT = true;

    public static void setUseLogcat(boolean isUseLogcat) {
        IS_LOGCAT = isUseLogcat;
    }

    // 是否打开日志开关
    public static void setDebugFlag(boolean flag) {
        IS_DEBUG = flag;
    }

    /**
     * Info, warn and error always reach logcat. Debug, verbose and any unknown level go through
     * the default branch, gated by IS_DEBUG.
     */
    public static void writeLogcat(int level, String tag, String msg) {
        switch (level) {
            case FLAG_LOG_INFO:
                Log.i(tag, msg);
                break;
            case FLAG_LOG_WARN:
                Log.w(tag, msg);
                break;
            case FLAG_LOG_ERROR:
                Log.e(tag, msg);
                break;
            default:
                if (IS_DEBUG) {
                    Log.d(tag, msg);
                }
                break;
        }
    }

    // 打开日志到本地功能待完善
    public static void writeLog(int level, String tag, String msg) {
    }

    /**
     * Verbose calls use the debug level, so they show up as Log.d output and obey the same
     * IS_DEBUG switch.
     */
    public static void v(String tag, String msg) {
        if (IS_LOGCAT) {
            writeLogcat(FLAG_LOG_DEBUG, tag, msg);
        } else {
            writeLog(FLAG_LOG_DEBUG, tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (IS_LOGCAT) {
            writeLogcat(FLAG_LOG_DEBUG, tag, msg);
        } else {
            writeLog(FLAG_LOG_DEBUG, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IS_LOGCAT) {
            writeLogcat(FLAG_LOG_INFO, tag, msg);
        } else {
            writeLog(FLAG_LOG_INFO, tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (IS_LOGCAT) {
            writeLogcat(FLAG_LOG_WARN, tag, msg);
        } else {
            writeLog(FLAG_LOG_WARN, tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (IS_LOGCAT) {
            writeLogcat(FLAG_LOG_ERROR, tag, msg);
        } else {
            writeLog(FLAG_LOG_ERROR, tag, msg);
        }
    }
}
