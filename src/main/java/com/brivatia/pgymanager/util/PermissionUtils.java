/*
 * Checks and requests Android runtime permissions through AndPermission, and pairs each request
 * with a tip popup shown over the current activity. Each request method first calls hasPermission.
 * When everything is already granted, it skips both the popup and the request. Otherwise
 * showPermissionTips puts up a tip, and the granted or denied callback closes it through
 * dismissPermissionTip before acting. callPhone acts directly, by placing the call or showing a
 * toast, while the two request methods report the outcome as a Flowable of true or false.
 */
package com.brivatia.pgymanager.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class PermissionUtils {


    /**
     * When BuildConfig.hasM() is false, every permission is reported as granted without asking
     * AndPermission; otherwise all listed permissions must be held for the result to be true.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        LogUtils.e("---", "hasPermission");
        if (BuildConfig.hasM()) {
            return AndPermission.hasPermissions(context, permissions);
        }
        return true;
    }

    public static void callPhone(String tel, Activity activity) {
        if (hasPermission(activity, android.Manifest.permission.CALL_PHONE)) {
            UIUtils.callPhoneWithPermission(tel, activity);
        } else {
            // The tip stays on screen while the system dialog is up and is dismissed in whichever
            // callback fires.
            PopupWindow popupWindow = showPermissionTips(activity,
                    R.string.call_phone_permission_request_tips);
            AndPermission.with(activity)
                    .runtime()
                    .permission(android.Manifest.permission.CALL_PHONE)
                    .onGranted(permissions -> {
                        dismissPermissionTip(popupWindow);
                        UIUtils.callPhoneWithPermission(tel, activity);
                    })
                    .onDenied(permission -> {
                        dismissPermissionTip(popupWindow);
                        UIUtils.showSingleToast(R.string.call_permission_fail , activity);
                    })
                    .start();

        }

    }


    /**
     * Emits true at once if the camera permission is held; otherwise it emits exactly one value,
     * true on grant or false on denial, then completes. The tip popup is shown as soon as this
     * method is called, whereas the runtime request only starts when the returned Flowable is
     * subscribed.
     */
    public static Flowable<Boolean> requestCameraPermission(Activity activity) {
        if (hasPermission(activity, android.Manifest.permission.CAMERA)) {
            return Flowable.just(true);
        }
        PopupWindow popupWindow = showPermissionTips(activity, R.string.camera_permission_scan);
        return Flowable.<Boolean>create(emitter ->
                AndPermission.with(activity).runtime()
                        .permission(android.Manifest.permission.CAMERA)
                        .onGranted(permissions -> {
                            dismissPermissionTip(popupWindow);
                            // The popup is dismissed even after cancellation; only the emission is
                            // skipped for a subscriber that has cancelled.
                            if (!emitter.isCancelled()) {
                                emitter.onNext(true);
                                emitter.onComplete();
                            }
                        })
                        .onDenied(permission -> {
                            dismissPermissionTip(popupWindow);
                            if (!emitter.isCancelled()) {
                                emitter.onNext(false);
                                emitter.onComplete();

                            }
                        })
                        .start(), BackpressureStrategy.BUFFER);

    }

    /**
     * Needs all three of read storage, write storage and phone state. If any is missing,
     * subscribing picks a tip that matches what is missing, requests all three together, and emits
     * one true or false before completing. Unlike the camera request, the popup here is created
     * only on subscription.
     */
    public static Flowable<Boolean> requestWRPermissionAndReadPhoneStatus(Activity activity) {
        if (hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)) {
            return Flowable.just(true);
        }
        return Flowable.create(emitter -> {
            int tipsId;

            // Example: storage held but phone state not held gives the device-info tip; neither
            // held falls through to the combined tip.
            if (hasPermission(activity, Permission.Group.STORAGE)) {
                //有文件权限，没有状态权限，需要提示状态权限的获取
                tipsId = R.string.device_info_permission_request_tips;
            } else if (hasPermission(activity, android.Manifest.permission.READ_PHONE_STATE)) {
                //有状态权限，没有文件权限，需要提示文件权限的获取
                tipsId = R.string.storage_permission_request_tips;
            } else {
                //都没有需要提示全部的权限获取
                tipsId = R.string.device_info_and_storage_permission_request_tips;
            }
            PopupWindow popupWindow = showPermissionTips(activity, tipsId);
            AndPermission.with(activity).runtime()
                    .permission(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE)
                    .onGranted(permissions -> {
                        dismissPermissionTip(popupWindow);
                        if (!emitter.isCancelled()) {
                            emitter.onNext(true);
                            emitter.onComplete();
                        }
                    })
                    .onDenied(permissions -> {
                        dismissPermissionTip(popupWindow);
                        if (!emitter.isCancelled()) {
                            emitter.onNext(false);
                            emitter.onComplete();
                        }
                    })
                    .start();
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Builds a full-screen, transparent, non-focusable popup from permission_popup_ui, puts the
     * given string resource in its message view, and shows it anchored to the activity's content
     * view.
     */
    @SuppressLint("InflateParams")
    private static PopupWindow showPermissionTips(Activity activity, int res) {
        PopupWindow popupWindow = new PopupWindow(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.permission_popup_ui, null);
        popupWindow.setContentView(view);
        TextView tipsTextView = view.findViewById(R.id.message);
        tipsTextView.setText(res);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(false);
        popupWindow.setAnimationStyle(R.style.popup_anim_permission);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
        View parent = activity.findViewById(android.R.id.content);
        // The same 20dp value is used as both the x and the y offset from the top gravity.
        int marginTop = UIUtils.dp2px(20, activity);
        popupWindow.showAtLocation(parent, Gravity.TOP, marginTop, marginTop);
        return popupWindow;
    }

    /**
     * Calling it with null, or again after the popup is dismissed, does nothing.
     */
    private static void dismissPermissionTip(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
    }
}
