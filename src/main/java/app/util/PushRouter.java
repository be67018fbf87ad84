/*
 * Routes a tapped push notification whose extra map carries webparams. If the main page is on top,
 * the data goes straight to the registered callback. If some other activity exists, it goes to the
 * main screen through the application object. If no activity exists, the app is launched and the
 * data is stored under JUMP_PAGE for later.
 */
package app.util;

import com.brivatia.pgymanager.util.SPUtils;

import android.content.Context;
import android.text.TextUtils;

import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import app.bridge.TextCallback;

/**
 * 推送跳转相关
 */
public class PushRouter {
    /**
     * A single static callback for the whole process. setCallback replaces it, and
     * dispatchWebParams drops the data while it is null.
     */
    public static TextCallback listener;

    public static void handleNotificationClick(UMessage message, UmengNotificationClickHandler defaultHandler, Context context) {
        Map<String, String> custom = message.extra;
        if (custom != null && custom.containsKey("webparams")) {
            String jumpData = custom.get("webparams");
            if (!TextUtils.isEmpty(jumpData)) {
                // Brings the app forward when it is in the background. The routing below still
                // runs afterwards.
                if (!DeviceUtil.isAppInForeground(context)){
                    defaultHandler.launchApp(context, message);
                }
                PgymanagerApplication app = AppContext.getApp();
                if (app != null && app.isMainPageTop()) {
                    dispatchWebParams(jumpData);
                } else if (app != null && (app.getTopActivity() != null)) {
                    app.jumpToMain(jumpData);
                } else {
                    defaultHandler.launchApp(context, message);
                    SPUtils.putString("JUMP_PAGE",jumpData,context);
                }
            }
        }
    }

    /**
     * 派发页面跳转动作
     */
    public static void dispatchWebParams(String jumpData) {
        if (listener != null) {
            listener.onResult(jumpData);
        }
    }

    public static void setCallback(TextCallback callback) {
        listener = callback;
    }
}
