/*
 * Downloads an APK through the system DownloadManager and opens the package installer when that
 * download finishes. The constructor checks storage-write permission, builds the request and
 * registers downloadReceiver for download-complete broadcasts. start() then enqueues the request
 * and records downloadId. When a broadcast carries that id, the receiver unregisters itself, reads
 * the status through getInt, and on success passes the file path to installApk. If permission is
 * missing, the constructor returns early, request stays null and start() does nothing.
 */
package com.brivatia.pgymanager.util;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import android.widget.Toast;

import com.brivatia.pgymanager.R;

import java.io.File;

public class DownloadHelper {

    private final static String FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + "download";
    private DownloadManager downloadManager;
    private DownloadManager.Request request;
    /**
     * Stays -1 until start() enqueues the request. The receiver acts on a completion only when the
     * broadcast id equals this value.
     */
    private long downloadId = -1;
    /**
     * Set before the register call and checked before unregistering, so the receiver is registered
     * at most once by registerReceiver.
     */
    private boolean receiverTag;
    /**
     * Last path segment of the URL. It is used as the destination name and again to rebuild the
     * path passed to installApk.
     */
    private String filename;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Unregistering first means later completion broadcasts no longer reach this helper.
            if (id == downloadId) {
                unRegisterReceiver(context);
                int status = getInt(downloadId, DownloadManager.COLUMN_STATUS);
                // Only a successful download is installed; any other status, or -1 when no row is
                // found, is ignored.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String path = FILE_PATH + File.separator + filename;
                    installApk(context, path);
                }
            } else {
                // A click on the download notification removes the clicked downloads from
                // DownloadManager.
                if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                    long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                    if (downloadManager != null) {
                        downloadManager.remove(ids);
                    }
                }
            }
        }
    };

    public DownloadHelper(Context context, String url) throws Exception {
        // Without write permission a toast is shown and nothing else is set up, which leaves
        // request and downloadManager null.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, R.string.permission_error, Toast.LENGTH_SHORT).show();
            return;
        }

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        this.request = new DownloadManager.Request(uri);

        // For a URL ending in /files/app.apk, filename becomes app.apk.
        filename = uri.getLastPathSegment();
        File file = new File(FILE_PATH, filename);
        // A leftover file of the same name is deleted before downloading. When there is none, the
        // folder is created if it is missing.
        if (file.exists()) {
            file.delete();
        } else {
            File folder = new File(FILE_PATH);
            if (!folder.exists()) {
                folder.mkdirs();// 创建文件夹
            }
        }
        // 存放到公共下载目录
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // apk的mime类型
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle(filename);
        // The system notification stays visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Wi-Fi and mobile data are both allowed, but roaming is turned off just below.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setVisibleInDownloadsUi(true);
        request.setAllowedOverRoaming(false);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiverTag = false;
        registerReceiver(context, filter);
    }

    private void registerReceiver(Context context, IntentFilter filter) {
        try {
            if (!receiverTag && context != null && filter != null) {
                receiverTag = true;
                context.registerReceiver(downloadReceiver, filter);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unRegisterReceiver(Context context) {
        try {
            if (receiverTag && context != null) {
                context.unregisterReceiver(downloadReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from the receiver's context, which need not be an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    public void start() {
        if (request == null) {
            return;
        }
        // enqueue returns the id that the completion broadcast will carry.
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Queries the row of the given download and returns one integer column. It returns -1 when no
     * row is found, and the cursor is closed on every path.
     */
    private int getInt(long downloadId, String column) {
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            cursor = downloadManager.query(query);
            int value = -1;
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getInt(cursor.getColumnIndex(column));
            }
            return value;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
