/*
 * Decides where the app stores files. When PermissionPolicy says permission requests are skipped,
 * it uses the app-specific external files directory. Otherwise it uses a fixed folder under the
 * external storage root. hasStoragePermission follows the same policy and treats a skipped request
 * as granted.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 获取文件路径的Util。
 */
public class StoragePathUtils {

    /**
     * 获取默认的存储根路径。
     *
     * @return root path
     */
    public static String getDefaultStorageDir() {
        return PermissionPolicy.shouldSkipRequest()
                ? getExternalFilesDirPath(AppContext.getApp(), "")
                : getRootDirPath();
    }

    /**
     * 检查授权。
     *
     * @param context {@link Context}
     * @return {@code true}表示具备{@link Manifest.permission#WRITE_EXTERNAL_STORAGE}
     */
    public static boolean hasStoragePermission(Context context) {
        return PermissionPolicy.shouldSkipRequest() || PermissionDialogs.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 返回外部存储的目录 '/Android/data/PackageName/files'
     *
     * @param type {@link Environment#DIRECTORY_PICTURES}、{@link Environment#DIRECTORY_DOWNLOADS}...
     * @return 返回存储的Path路径
     */
    public static String getExternalFilesDirPath(Context context, String type) {
        // A null or empty type falls back to the downloads subdirectory; String.valueOf turns a
        // null directory into the text "null".
        return String.valueOf(context.getExternalFilesDir(TextUtils.isEmpty(type) ? Environment.DIRECTORY_DOWNLOADS : type));
    }

    /**
     * 获取应用的根路径目录。
     *
     * @return path
     */
    public static String getRootDirPath() {
        // The path is built by joining the external storage root with two fixed folder names.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "examplecorp" + File.separator + "pgymanager";
    }
}
