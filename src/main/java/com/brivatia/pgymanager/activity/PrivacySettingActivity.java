/*
 * Shows whether the app holds the camera, storage, phone-state and call-phone permissions and
 * whether notifications are enabled, and sends taps to the matching system settings screens. The
 * labels are filled in onResume, so they update after the user comes back from settings. On a
 * restricted channel the storage row and the view above the phone-state row are hidden, and those
 * labels are not refreshed.
 */
package com.brivatia.pgymanager.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.base.BaseActivity;

import util.ChannelInfo;
import app.util.DeviceUtil;
import util.NotificationUtil;
import app.util.PermissionDialogs;
import app.util.StoragePathUtils;

public class PrivacySettingActivity extends BaseActivity implements View.OnClickListener {
    public TextView cameraStatus;
    public TextView overlayStatus;
    public TextView storageStatus;
    public TextView phoneStateStatus;
    public TextView callPhoneStatus;

    public final void refreshPermissionStatus() {
        // Restricted channels hide these rows in initViews, so their labels are left untouched.
        if (!ChannelInfo.isRestrictedChannel()) {
            storageStatus.setText(StoragePathUtils.hasStoragePermission(this) ? R.string.text_authorized : R.string.text_not_authorized);
            phoneStateStatus.setText(PermissionDialogs.hasPermission(this, Manifest.permission.READ_PHONE_STATE) ? R.string.text_authorized : R.string.text_not_authorized);
        }
        cameraStatus.setText(PermissionDialogs.hasPermission(this, Manifest.permission.CAMERA) ? R.string.text_authorized : R.string.text_not_authorized);
        callPhoneStatus.setText(PermissionDialogs.hasPermission(this, Manifest.permission.CALL_PHONE) ? R.string.text_authorized : R.string.text_not_authorized);
        // The overlay label reflects whether notifications are enabled, not a permission check.
        overlayStatus.setText(NotificationUtil.isNotificationEnabled(this) ? R.string.text_authorized : R.string.text_not_authorized);
    }

    public final void initViews() {
        // 返回
        findViewById(R.id.iv_back_icon).setOnClickListener(this);
        // 标题
        TextView txtTitle = findViewById(R.id.tv_header_title);
        txtTitle.setText(R.string.text_permission_setting);

        cameraStatus = findViewById(R.id.tv_camera_status);
        overlayStatus = findViewById(R.id.tv_overlay_status);
        storageStatus = findViewById(R.id.tv_storage_status);
        phoneStateStatus = findViewById(R.id.tv_read_phone_status);
        callPhoneStatus = findViewById(R.id.tv_call_phone_status);

        findViewById(R.id.iv_camera).setOnClickListener(this);
        findViewById(R.id.iv_overlay).setOnClickListener(this);
        findViewById(R.id.iv_storage).setOnClickListener(this);
        findViewById(R.id.iv_read_phone_state).setOnClickListener(this);
        findViewById(R.id.iv_call_phone).setOnClickListener(this);

        // Matches the skip in refreshPermissionStatus, so hidden rows never show a status.
        if (ChannelInfo.isRestrictedChannel()) {
            findViewById(R.id.layout_storage).setVisibility(View.GONE);
            findViewById(R.id.v_read_phone_top).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_setting);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so changes made in system settings show at once.
        refreshPermissionStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_icon:
                finish();
                break;
            case R.id.iv_camera:
            case R.id.iv_storage:
            case R.id.iv_read_phone_state:
            case R.id.iv_call_phone:
                // Every permission row opens the same app settings page. The overlay row opens the
                // notification settings instead.
                DeviceUtil.openAppSettings(this);
                break;
            case R.id.iv_overlay:
                NotificationUtil.openNotificationSettings(this);
                break;
        }
    }
}
