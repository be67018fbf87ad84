/*
 * Shows an update prompt built from a DownloadInfo: a title naming the new version, a scrollable
 * release message, and update and dismiss buttons. The constructor copies the three strings out of
 * the info, so the views created later in onCreate read only these fields. The update button
 * starts DownloadManager.download with the stored URL and the host activity, then closes the
 * dialog.
 */
package com.brivatia.pgymanager.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.bean.DownloadInfo;
import com.brivatia.pgymanager.download.DownloadManager;

public class UpdateDialog extends Dialog implements View.OnClickListener {


    /**
     * Static so it can be passed to super() in the constructor, where instance fields are not yet
     * usable.
     */
    private static int mTheme = R.style.CustomDialog;
    private Button btn_dismiss;
    private Button btn_update;
    private TextView message;
    private TextView versionInfo;
    private String newVersion;
    private String downloadUrl;
    private String msg;
    private Activity mActivity;

    public UpdateDialog(Activity activity, DownloadInfo info) {
        super(activity, mTheme);
        msg = info.getMessage();
        newVersion = info.getNewVersion();
        downloadUrl = info.getDownloadUrl();
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        versionInfo = (TextView) findViewById(R.id.tv_update_title);
        String versionDes = getContext().getString(R.string.update_to_latest);
        // %s is replaced literally rather than through String.format, so version "2.1" is inserted
        // as-is; a null or empty version inserts the Chinese word for latest instead.
        if (!TextUtils.isEmpty(newVersion)) {
            versionDes = versionDes.replace("%s", newVersion);
        } else {
            versionDes = versionDes.replace("%s", "最新");
        }
        versionInfo.setText(versionDes);
        message = (TextView) findViewById(R.id.tv_update_msg);
        // Lets a long message scroll inside the TextView instead of growing the dialog.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        message.setText(msg);
        btn_update = (Button) findViewById(R.id.btn_dialog_update);
        btn_update.setOnClickListener(this);
        btn_dismiss = (Button) findViewById(R.id.btn_update_dismiss);
        btn_dismiss.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_dialog_update:
                DownloadManager.download(downloadUrl, mActivity, null);
                dismiss();
                break;
            case R.id.btn_update_dismiss:
                dismiss();
                break;
            default:
                break;
        }
    }
}
