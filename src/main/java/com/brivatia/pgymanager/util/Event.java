/*
 * Reports a named event to Umeng analytics, but only after AppHelper.isIsInitConfig() returns
 * true.
 */
package com.brivatia.pgymanager.util;

import android.content.Context;

import com.brivatia.pgymanager.application.AppHelper;
import com.umeng.analytics.MobclickAgent;

public class Event {

    public static void send(String event,Context context){
        if (AppHelper.isIsInitConfig()) {
            MobclickAgent.onEvent(context,event);
        }
    }
}
