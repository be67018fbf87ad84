/*
 * An app-update prompt built from a DownloadInfo that shows the new version and the release notes.
 * The update button starts ApkDownloader with the expected MD5 and the download URL. When the
 * update is forced, the cancel button is hidden and the dialog stays open after the download
 * starts, so its own controls cannot close it.
 */
package app.dialog;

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

import app.download.ApkDownloader;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    public Button cancelButton;
    public Button confirmButton;
    public TextView messageView;
    public TextView versionView;
    public String newVersion;
    public String message;
    public String downloadUrl;
    public boolean force;
    /**
     * Static, so every instance uses the same theme, and changing it affects only dialogs created
     * afterwards.
     */
    public static int themeResId = R.style.LoadingDialogTransparent;
    public String md5;
    public Activity activity;

    public UpdateDialog(Activity activity, DownloadInfo info) {
        super(activity, themeResId);
        message = info.getMessage();
        newVersion = info.getNewVersion();
        downloadUrl = info.getDownloadUrl();
        this.activity = activity;
        force = info.isForce();
        md5 = info.getMd5();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                ApkDownloader.download(md5, downloadUrl, activity, null);
                if (!force) {
                    dismiss();
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        // Back presses and outside taps are ignored; only the buttons close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        versionView = findViewById(R.id.new_version_number);
        String tipsFormat = getContext().getString(R.string.update_dialog_tips);
        String msg;
        if (!TextUtils.isEmpty(newVersion)) {
            // Plain text substitution, not String.format: the format "Version %s" with newVersion
            // "2.1" gives "Version 2.1", and every "%s" is replaced. An empty version falls back
            // to a fixed word.
            msg = tipsFormat.replace("%s", newVersion);
        } else {
            msg = tipsFormat.replace("%s", "最新");
        }
        versionView.setText(msg);
        messageView = findViewById(R.id.update_des_tx);
        // Lets long release notes scroll inside the text view.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        messageView.setText(message);

        confirmButton = findViewById(R.id.btn_update);
        confirmButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setVisibility(force ? View.GONE : View.VISIBLE);
    }
}
