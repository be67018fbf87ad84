/*
 * Sends a named event to the analytics agent, and drops it silently until AppHelper reports that
 * initialization is complete.
 */
package app.util;

import android.content.Context;

import com.brivatia.pgymanager.application.AppHelper;
import com.umeng.analytics.MobclickAgent;

/* 统计数据 */
public class AnalyticsUtils {

    public static void trackEvent(String eventId, Context context) {
        if (AppHelper.isInitialized()) {
            MobclickAgent.onEvent(context, eventId);
        }
    }
}
