/*
 * Reports push registration as a device token or a code and message. It handles notification
 * clicks as either an open-url action or a custom action, and the custom action also receives a
 * UmengNotificationClickHandler.
 */
package com.brivatia.upush;

import android.content.Context;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

/**
 * Push registration results and notification clicks, handed on by UPushMessage.
 */
public interface UPushCallBack {
    void onSuccess(String deviceToken);

    void onFailure(String code, String message);

    void dealOpenUrl(Context context, UMessage message);

    void dealWithCustomAction(Context context, UMessage message, UmengNotificationClickHandler handler);
}
