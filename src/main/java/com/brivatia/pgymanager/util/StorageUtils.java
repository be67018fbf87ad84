/*
 * Chooses the app's external storage location and reports whether writing there is allowed. When
 * BuildConfig.hasQ() is true it uses the app-specific external files directory and needs no
 * permission; otherwise it uses a fixed folder on shared external storage and needs
 * WRITE_EXTERNAL_STORAGE.
 */
package com.brivatia.pgymanager.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StorageUtils {

    public static boolean hasStoragePermission(Context context) {
        return BuildConfig.hasQ() || PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static String getStoragePath() {
        if (BuildConfig.hasQ()) {
            return getExternalStorageDownloadPath(ContextHolder.getContext(), "");
        }
        return getOldStoragePath();
    }

    public static String getExternalStorageDownloadPath(Context context, String subPath) {
        // An empty subPath selects the Downloads folder. String.valueOf turns a null directory,
        // returned when external storage is unavailable, into the text "null".
        return String.valueOf(context.getExternalFilesDir(TextUtils.isEmpty(subPath) ? Environment.DIRECTORY_DOWNLOADS : subPath));
    }

    public static String getOldStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "oray"
                + File.separator + "pgymanager";
    }
}
