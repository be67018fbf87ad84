/*
 * Bound service that downloads an app package, verifies it and starts its installation.
 * DownloadBinder.startDownload draws an id from the static counter nextMessageWhat. The same id is
 * used as the request's what, the notification id, the PendingIntent request code and the key in
 * filePaths. Download callbacks update or cancel the notification. On finish, checkMd5 compares
 * the file's checksum, then installs the file or deletes it. When installs from this app are not
 * yet allowed, the id waits in pendingId until BaseActivity.onActivityResult calls
 * installLatestApk. All state except fileName, expectedMd5 and the binder is static and shared.
 */
package com.brivatia.pgymanager.download.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.brivatia.nohttp.bean.DownloadRequestBean;
import com.brivatia.nohttp.listener.DefaultDownloadListener;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.download.receiver.DownloadManagerReceiver;

import androidx.core.app.NotificationCompat;

import java.io.File;

import io.reactivex.Single;
import app.util.LogUtils;
import app.util.RxUtils;
import app.util.SecurityUtils;
import app.util.StoragePathUtils;

/**
 * 下载apk服务
 */
public class DownloadService extends Service {
    /**
     * The id whose installation waits for the unknown-sources permission; there is one slot, so a
     * later wait replaces an earlier id.
     */
    public static int pendingId;
    /**
     * Computed once, when the class loads.
     */
    public static final String downloadFolder = StoragePathUtils.getDefaultStorageDir();
    /**
     * Overwritten by each startDownload; checkFileMd5 and the progress notification read its
     * current value.
     */
    public String fileName;
    /**
     * Maps a download id to its full file path. It is created lazily by putFilePath and an entry
     * is removed after installation.
     */
    public static SparseArray<String> filePaths;

    public static int notificationId;
    public String expectedMd5;

    /**
     * Starts at 100 and increases by one per download, so the first download gets id 100 and the
     * second 101.
     */
    public static int nextMessageWhat = 100;

    public DownloadBinder binder = new DownloadBinder();

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class DownloadBinder extends Binder {
        public Activity activity;
        /**
         * Set true in onStart and false on finish, cancel or error; startDownload does nothing
         * while it is true.
         */
        public boolean downloading;

        public void startDownload(String md5, String url, Activity activity) {
            if (downloading) {
                return;
            }
            DownloadService.this.expectedMd5 = md5;
            this.activity = activity;
            notificationId = nextMessageWhat++;

            Uri uri = Uri.parse(url);
            // The file name is the last path segment of url, e.g. a path ending in
            // /files/app.apk gives app.apk. md5 is kept for the checksum step.
            fileName = uri.getLastPathSegment();
            // The path is stored under the new id once the request has been handed to
            // HttpRequestUtils.
            String filePath = downloadFolder + File.separator + fileName;
            DownloadRequestBean requestBean = new DownloadRequestBean();
            requestBean.setFileName(fileName).setRequestUrl(url).setMessageWhat(notificationId).setFileFolder(downloadFolder);
            HttpRequestUtils.downloadRequest(requestBean, new DefaultDownloadListener() {
                @Override
                public void onCancel(int what) {
                    downloading = false;
                    cancelNotification(activity, what);
                }

                @Override
                public void onFinish(int what, String filePath) {
                    downloading = false;
                    checkMd5(activity, what);
                }

                @Override
                public void onStart(int what, long endOffset, long total) {
                    downloading = true;
                    // The first notification shows progress 0 under a localized title that
                    // contains the file name.
                    showNotification(activity, what,
                            buildNotification(activity.getString(R.string.download_file_notification, fileName), 0, what));
                }

                @Override
                public void onDownloadError(int what, Exception exception) {
                    downloading = false;
                    cancelNotification(activity, what);
                    Toast.makeText(activity, R.string.download_failure, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(int what, int progress, long fileCount, long speed) {
                    // Later updates use the bare file name as the title with the current
                    // percentage; the percentage is also sent as PROCESS, which the receiver
                    // checks against 100.
                    showNotification(activity, what, buildNotification(fileName, progress, what));
                }
            });

            putFilePath(notificationId, filePath);
        }

        public void cancel(int notificationId) {
            downloading = false;
            HttpRequestUtils.cancelDownloadRequest(notificationId);

            // The notification is cancelled only if a download has recorded an activity; the
            // request itself is always cancelled.
            if (activity != null) {
                cancelNotification(activity, notificationId);
            }
        }

        public void checkMd5(final Activity activity, final int notificationId) {
            if (activity == null) {
                return;
            }
            // A download without a checksum (the companion client's) has nothing to check.
            if (expectedMd5 == null) {
                prepareInstallApk(activity, notificationId);
                return;
            }
            // The checksum runs inside a Single chain that RxUtils' transformer adapts; the result
            // goes to installOrDelete, and any thrown error goes to logMd5Error, which only logs
            // and leaves the notification up.
            Single.just(expectedMd5)
               .map(this::checkFileMd5)
               .compose(RxUtils.<Boolean>singleTransformer())
               .subscribe(matched -> installOrDelete(activity, notificationId, matched), this::logMd5Error);
        }

        private Boolean checkFileMd5(String md5) throws Exception {
            String path = downloadFolder + File.separator + fileName;
            // An empty expected value skips hashing, leaves fileMd5 null and so counts as a
            // mismatch.
            String fileMd5 = TextUtils.isEmpty(md5) ? null : SecurityUtils.md5File(new File(path));

            // The comparison ignores case, so an expected "AB12" matches a computed "ab12"; on any
            // mismatch the downloaded file is deleted before false is returned.
            boolean match = !TextUtils.isEmpty(md5) && !TextUtils.isEmpty(fileMd5)
                    && md5.toLowerCase().equals(fileMd5.toLowerCase());
            if (!match) {
                File file = new File(path);
                boolean delete = file.delete();
                LogUtils.logInfo("delete file result:" + delete);
            }
            return match;
        }

        private void installOrDelete(final Activity activity, final int notificationId, Boolean match) throws Exception {
            if (match) {
                prepareInstallApk(activity, notificationId);
            } else {
                // The toast uses the binder's stored activity, while the notification is cancelled
                // through the activity passed in.
                Toast.makeText(this.activity, R.string.check_md5_failure, Toast.LENGTH_SHORT).show();
                cancelNotification(activity, notificationId);
            }
        }

        /**
         * Installs the download, or first asks the user to allow installs from this app
         * (request 1010, answered in BaseActivity.onActivityResult) and keeps the id for then.
         */
        public void prepareInstallApk(Activity activity, int notificationId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                pendingId = notificationId;
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, 1010);
            } else {
                installApk(activity, notificationId);
            }
        }

        public void logMd5Error(Throwable throwable) throws Exception {
            // Only the error message is logged; the download is neither installed nor retried.
            LogUtils.logError("check download file md5 failure for " + throwable.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void installApk(Context context, int notificationId) {
        // This holds a full path. An id without an entry gives null and an uncreated map gives an
        // empty string; both stop here.
        String fileName = getFilePath(notificationId);
        if (TextUtils.isEmpty(fileName) || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0及以上
            // From Android 7.0, a file URI cannot be handed to another app, so a content URI is
            // used. It comes from the FileProvider whose authority is the package name plus
            // ".fileprovider", and the installer gets read permission on it.
            Uri apkUri =
                    FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // After the installer starts, the notification and the stored path are dropped, so a
        // second install of the same id finds nothing.
        context.startActivity(intent);
        cancelNotification(context, notificationId);
        removeFilePath(notificationId);
    }

    public static void removeFilePath(int notificationId) {
        if (filePaths != null) {
            filePaths.remove(notificationId);
        }
    }

    public static String getFilePath(int notificationId) {
        if (filePaths != null) {
            return filePaths.get(notificationId);
        }
        return "";
    }

    public static void putFilePath(int notificationId, String filePath) {
        if (filePaths == null) {
            filePaths = new SparseArray<>();
        }
        filePaths.put(notificationId, filePath);
    }

    /**
     * Fetch an instance of NotificationManager.
     */
    public static NotificationManager getNotificationManager(Context context) {
        String channelName = context.getString(R.string.download_channel_name);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The channel id must equal the one
        // buildNotification uses. Creating an existing channel again does not replace it, so
        // calling this on every notify is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "pgyManagerDownloadService";
            // Low importance keeps progress updates silent.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        return manager;
    }

    @NonNull
    public final Notification buildNotification(String fileName, int process, int notificationId) {
        // The channel id matches the one getNotificationManager registers.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pgyManagerDownloadService");
        String title = fileName;
        PendingIntent cancelIntent = getCancelIntent(this, process, notificationId);
        PendingIntent clickIntent = getClickIntent(this, process, notificationId);
        // Vibration, sound and lights are switched off on the builder. The click intent goes to
        // the receiver's install path and the delete intent to its cancel path, both carrying the
        // current progress.
        builder.setVibrate(new long[]{0})
               .setSound(null)
               .setLights(0, 0, 0)
               .setDefaults(8)
               .setSmallIcon(R.mipmap.ic_launcher)
               .setContentIntent(clickIntent)
               .setDeleteIntent(cancelIntent)
               .setContentTitle(title);
        try {
            // Devices whose brand is exactly "google" get a separate small icon; any exception
            // here is printed and the default icon stays.
            if ("google".equals(Build.BRAND)) {
                builder.setSmallIcon(R.mipmap.ic_launcher_google);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A progress value of 0 or more shows a bar out of 100 and text such as "42%".
        if (process >= 0) {
            builder.setProgress(100, process, false);
            builder.setContentText(process + "%");
        }

        return builder.build();
    }

    public PendingIntent getCancelIntent(Context context, int process, int type) {
        return buildPendingIntent(context, process, type, "notification_cancelled");
    }

    public PendingIntent getClickIntent(Context context, int process, int type) {
        return buildPendingIntent(context, process, type, "notification_clicked");
    }

    @SuppressWarnings("WrongConstant")
    @NonNull
    public final PendingIntent buildPendingIntent(Context context, int process, int type, String action) {
        Intent intent = new Intent(context, DownloadManagerReceiver.class);
        intent.setAction(action);
        intent.putExtra("DOWNLOAD_TYPE", type);
        intent.putExtra("PROCESS", process);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so the latest
        // PROCESS value is the one delivered.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 23 the pending intent is also immutable (Android 12 requires a mutability
        // flag); its extras are still updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is the notification id, which keeps different downloads' intents apart.
        // The click and cancel intents of one download still differ by action.
        return PendingIntent.getBroadcast(context, type, intent, flags);
    }

    public static void showNotification(Context context, int id, Notification newNotification) {
        NotificationManager manager = getNotificationManager(context);
        // With no manager, nothing is shown or cancelled.
        if (manager != null) {
            manager.notify(id, newNotification);
        }
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = getNotificationManager(context);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    public static void installLatestApk(Context context) {
        // Installs whatever id prepareInstallApk last parked in pendingId.
        installApk(context, pendingId);
    }
}
