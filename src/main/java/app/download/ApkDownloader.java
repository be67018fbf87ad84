/*
 * Starts DownloadService and binds to it. Once the binder arrives, it begins the download and
 * gives DownloadManagerReceiver a listener that forwards install and cancel, by download id, to
 * the same binder.
 */
package app.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brivatia.pgymanager.download.DownloadManagerListener;
import com.brivatia.pgymanager.download.receiver.DownloadManagerReceiver;
import com.brivatia.pgymanager.download.service.DownloadService;

/**
 * Downloads an APK through DownloadService, which checks it against the md5 and installs it. The
 * notification's cancel and its tap once done reach the download through DownloadManagerReceiver.
 */
public class ApkDownloader {

    public static void download(String md5, String url, Activity activity, String packageName) {
        Intent intent = new Intent(activity, DownloadService.class);
        // Started as well as bound, so the service keeps running apart from the binding.
        activity.startService(intent);
        // Binding is asynchronous, and nothing begins until onServiceConnected runs.
        activity.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
                binder.startDownload(md5, url, activity);
                // The listener is set only after connection, so it captures this binder and this
                // activity.
                DownloadManagerReceiver.setListener(new DownloadManagerListener() {
                    @Override
                    public void onInstall(int downloadId) {
                        binder.prepareInstallApk(activity, downloadId);
                    }

                    @Override
                    public void onCancel(int downloadId) {
                        binder.cancel(downloadId);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
