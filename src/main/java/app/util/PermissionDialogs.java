/*
 * Runtime-permission helpers that pair each AndPermission request with a full-screen tip popup
 * explaining why it is asked. Each flow first calls hasPermission; if that passes, it acts at
 * once, by dialing or emitting true. Otherwise it shows a tip through showLoadingPopup and starts
 * the request, and the grant or deny callback dismisses the popup before dialing, showing a toast,
 * or emitting a single boolean and completing. The camera and storage/phone checks return a
 * Flowable so callers can chain on the result, while the call-phone flow acts directly and returns
 * nothing.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mobile.auth.R;

import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import com.yanzhenjie.permission.AndPermission;

public class PermissionDialogs {

    /* 检查拨打电话权限 */
    public static void requestCallPhonePermission(String phone, Activity activity) {

        // The permission is already held, or PermissionPolicy says not to ask, so the number is
        // dialed without any tip.
        if (hasPermission(activity, Manifest.permission.CALL_PHONE)) {
            DeviceUtil.callPhone(phone, activity);
        } else {
            // The popup stays up while the system dialog is shown and is closed by whichever
            // callback fires.
            PopupWindow popupWindow = showLoadingPopup(activity, R.string.call_permission_tip);

            AndPermission.with(activity)
                    .runtime()
                    .permission(Manifest.permission.CALL_PHONE)
                    .onGranted(data -> onCallPermissionGranted(popupWindow, phone, activity, data))
                    .onDenied(data -> onCallPermissionDenied(popupWindow, activity, data))
                    .start();

        }
    }

    /**
     * Grant callback: closes the tip popup, then dials the given number.
     */
    public static void onCallPermissionGranted(PopupWindow popupWindow, String phone, Activity activity, List<String> data) {
        dismissPopup(popupWindow);
        DeviceUtil.callPhone(phone, activity);
    }

    /**
     * Deny callback: closes the tip and shows a toast instead of dialing.
     */
    public static void onCallPermissionDenied(PopupWindow popupWindow, Activity activity, List<String> data) {
        dismissPopup(popupWindow);
        DeviceUtil.showToast(R.string.call_permission_denied, activity);
    }

    /* 检查是否已拥有权限 */
    public static boolean hasPermission(Context context, String... permissions) {
        LogUtils.logErrorTagged("---", "hasPermission");
        // When PermissionPolicy.shouldRequest() is false, this returns true without asking the
        // system, so every flow here proceeds as if granted; otherwise every listed permission
        // must be held.
        return !PermissionPolicy.shouldRequest() || AndPermission.hasPermissions(context, permissions);
    }

    /* 检查拍摄权限 */
    public static Flowable<Boolean> checkCameraPermission(Activity activity) {

        if (hasPermission(activity, Manifest.permission.CAMERA)) {
            return Flowable.just(true);
        } else {

            // The tip popup appears as soon as this method is called, while the system request
            // starts only when the returned Flowable is subscribed.
            PopupWindow popupWindow = showLoadingPopup(activity, R.string.camera_permission_tip);

            // BUFFER keeps the single boolean even if the subscriber has not yet requested items.
            return Flowable.create(emitter -> requestCameraPermission(activity, popupWindow, emitter), BackpressureStrategy.BUFFER);
        }
    }

    public static void requestCameraPermission(Activity activity, PopupWindow popupWindow, FlowableEmitter<Boolean> emitter) throws Exception {
        AndPermission.with(activity)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(data -> onCameraPermissionGranted(popupWindow, emitter, data))
                .onDenied(data -> onCameraPermissionDenied(popupWindow, emitter, data))
                .start();

    }

    public static void onCameraPermissionGranted(PopupWindow popupWindow, FlowableEmitter<Boolean> emitter, List<String> data) {
        dismissPopup(popupWindow);
        // Emits nothing once the subscriber has cancelled; otherwise sends exactly one value and
        // completes.
        if (!emitter.isCancelled()) {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }

    public static void onCameraPermissionDenied(PopupWindow popupWindow, FlowableEmitter<Boolean> emitter, List<String> data) {
        dismissPopup(popupWindow);
        if (!emitter.isCancelled()) {
            emitter.onNext(false);
            emitter.onComplete();
        }
    }

    /* 检查获取存储和手机状态权限 */
    public static Flowable<Boolean> checkStoragePhonePermissions(Activity activity) {

        // All three permissions must be held to skip the prompt. Unlike the camera flow, the popup
        // here is created only on subscription, inside requestStoragePhonePermissions.
        if (hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)) {
            return Flowable.just(true);
        } else {
            return Flowable.create(emitter -> requestStoragePhonePermissions(activity, emitter), BackpressureStrategy.BUFFER);
        }
    }

    public static void requestStoragePhonePermissions(Activity activity, FlowableEmitter<Boolean> emitter) throws Exception {
        int tips;
        // Picks the tip text for whichever part is missing: storage already held gives the phone
        // tip, phone state held gives the storage tip, and neither gives the combined tip.
        if (hasPermission(activity, com.yanzhenjie.permission.runtime.Permission.Group.STORAGE)) {
            tips = R.string.phone_permission_tip;
        } else if (hasPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
            tips = R.string.storage_permission_tip;
        } else {
            tips = R.string.storage_phone_permission_tip;
        }
        PopupWindow popupWindow = showLoadingPopup(activity, tips);

        // All three permissions are requested together even when some are already held; only the
        // tip text reflects which part is missing.
        AndPermission.with(activity)
                .runtime()
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                .onGranted(data -> onStoragePhoneGranted(popupWindow, emitter, data))
                .onDenied(data -> onStoragePhoneDenied(popupWindow, emitter, data))
                .start();
    }

    public static void onStoragePhoneGranted(PopupWindow popupWindow, FlowableEmitter<Boolean> emitter, List<String> data) {
        dismissPopup(popupWindow);
        if (!emitter.isCancelled()) {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }

    public static void onStoragePhoneDenied(PopupWindow popupWindow, FlowableEmitter<Boolean> emitter, List<String> data) {
        dismissPopup(popupWindow);
        if (!emitter.isCancelled()) {
            emitter.onNext(false);
            emitter.onComplete();
        }
    }

    /* 显示权限说明弹窗 */
    @SuppressLint("InflateParams")
    public static PopupWindow showLoadingPopup(Activity activity, int message) {
        // Builds a full-screen popup from popup_permission_tip, with the given string resource as
        // its message.
        PopupWindow popupWindow = new PopupWindow(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_permission_tip, null);
        popupWindow.setContentView(contentView);
        ((TextView) contentView.findViewById(R.id.message)).setText(message);
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Not focusable, so the popup does not take key focus away from the activity.
        popupWindow.setFocusable(false);
        popupWindow.setAnimationStyle(R.style.PermissionTipAnimation);
        // The transparent background lets the activity show through around the tip layout.
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
        View rootView = activity.findViewById(android.R.id.content);

        int margin = DeviceUtil.dpToPx(20, activity);
        // Anchored to the activity's content view at the top, offset by 20 dp (converted to pixels
        // by DeviceUtil) on both axes.
        popupWindow.showAtLocation(rootView, Gravity.TOP, margin, margin);
        return popupWindow;
    }

    public static void dismissPopup(PopupWindow popupWindow) {
        // Does nothing for a null or already dismissed popup, so the callbacks can call it without
        // checking state first.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
