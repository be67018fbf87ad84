/*
 * Starts a download through DownloadService. startDownload checks the storage permission, then
 * starts and binds the service. When the binder arrives, the connection callback begins the
 * download and registers a listener with DownloadManagerReceiver. That listener routes cancel and
 * install events for a download id back through the same binder. The binder, URL and activity are
 * shared state: startDownload fills them and the callbacks read them, and stopService releases the
 * binding afterwards.
 */
package com.brivatia.pgymanager.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.download.receiver.DownloadManagerReceiver;
import com.brivatia.pgymanager.download.service.DownloadService;
import com.brivatia.pgymanager.util.StorageUtils;

public class DownloadHelperParse {

    private DownloadService.DownloadBinder downloadBinder;
    private String downloadUrl;
    private Activity activity;

    /**
     * Created once per helper, so stopService later hands the same connection object to
     * unbindService.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadService.DownloadBinder) service;
            // downloadUrl and activity are read from fields rather than passed in. startDownload
            // sets them just after bindService, and that works because the bind result is
            // delivered later on the main thread.
            downloadBinder.startDownload(downloadUrl, activity);

            DownloadManagerReceiver.setListener(new DownloadManagerListener() {
                @Override
                public void onCancel(int id) {
                    stopDownload(id);
                }

                @Override
                public void onInstall(int id) {
                    // The null check lets an install event that arrives without a binder do
                    // nothing instead of failing.
                    if (downloadBinder != null) {
                        downloadBinder.prepareInstallApk(activity, id);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public void startDownload(String downloadUrl, Activity activity) {
        if (StorageUtils.hasStoragePermission(activity)) {
            Toast.makeText(activity, R.string.downloading, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity, DownloadService.class);
            activity.startService(intent);
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            this.downloadUrl = downloadUrl;
            this.activity = activity;
        } else {
            Toast.makeText(activity, R.string.download_error, Toast.LENGTH_SHORT).show();
        }
    }


    private void stopDownload(int downloadId) {
        if (downloadBinder != null) {
            downloadBinder.cancel(downloadId);
        }
    }

    public void stopService(Context context){
        if (connection != null && context != null){
            context.unbindService(connection);
        }
    }
}
