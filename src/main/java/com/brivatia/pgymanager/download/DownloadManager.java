/*
 * Static entry point that makes a fresh DownloadHelperParse on each call and starts it; any
 * exception thrown becomes a printed stack trace and an error toast.
 */
package com.brivatia.pgymanager.download;

import android.app.Activity;
import android.widget.Toast;

import com.brivatia.pgymanager.R;

public class DownloadManager {
    public static void download(String downloadUrl, Activity activity, String fileName) {
        try {
            DownloadHelperParse helper = new DownloadHelperParse();
            helper.startDownload(downloadUrl, activity);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.download_error, Toast.LENGTH_SHORT).show();
        }
    }
}
