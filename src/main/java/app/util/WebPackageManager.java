/*
 * Keeps an offline copy of the web front end on external storage. checkWebPackage fetches package
 * info; when its version differs from the local web.json, it either downloads the zip or sets
 * pendingUpdate. A finished download is MD5-checked and unzipped into zipDir, then unzipWebPackage
 * copies it into mobileDir. The copy waits while foreground is true, which is recorded in
 * needUnzip and the NEED_UNZIP preference, and it runs once setForeground(false) is called.
 * getWebIndexUrl returns a file URL to the local index only when the preferences, files and flags
 * zipValid, webReady and pendingUpdate all allow it, and returns the fallback URL otherwise.
 */
package app.util;

import com.brivatia.pgymanager.util.FileUtils;

import com.brivatia.pgymanager.util.SPUtils;

import android.content.Context;
import android.text.TextUtils;

import com.brivatia.nohttp.bean.DownloadRequestBean;
import com.brivatia.nohttp.listener.DefaultDownloadListener;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.pgymanager.bean.WebInfo;
import com.brivatia.pgymanager.bean.WebPackageInfo;

import java.io.File;

public class WebPackageManager {

    public static final String TAG = "WebPackageManager";

    /**
     * Resolved once, at class initialization; every path below is derived from it.
     */
    public static final String baseDir = StoragePathUtils.getDefaultStorageDir();

    public static final String webDir = baseDir + File.separator + "web";
    public static final String zipDir = baseDir + File.separator + "zip";

    public static final String mobileDir = webDir + File.separator + "mobile";

    public static final String mobileZipDir = zipDir + File.separator + "mobile";

    /**
     * Latest package info from the server; it keeps its previous value when parsing throws, and
     * onDownloadComplete reads the expected MD5 from it.
     */
    public static WebPackageInfo packageInfo;

    // 压缩包是否可用
    public static boolean zipValid;

    // 本地网页是否可用
    public static boolean webReady = true;

    /* 是否在前台 */
    public static boolean foreground = false;

    /* 是否需要解压 */
    public static boolean needUnzip = false;

    /* 是否有未下载的新版本 */
    public static boolean pendingUpdate = false;

    /**
     * With check true, a newer package is downloaded at once; with false, only pendingUpdate is
     * set. Request errors are only logged.
     */
    public static void checkWebPackage(Context context, boolean check) {

        UserApi.getH5Package()
                .compose(RxUtils.flowableTransformer())
                .subscribe(data -> onPackageInfoLoaded(check, context, data), WebPackageManager::onPackageError);

    }

    public static void onPackageInfoLoaded(boolean check, Context context, String data) throws Exception {

        try {
            // If parsing throws, the assignment is skipped and packageInfo keeps its earlier
            // value; a null result skips the update below.
            packageInfo = JsonFiles.fromJson(data, WebPackageInfo.class);
        } catch (Exception e) {
            LogUtils.logErrorTagged(TAG, "parse webPackageInfo error!");
        }

        String webJsonPath = mobileDir + File.separator + "web.json";

        File file = new File(webJsonPath);
        String currentVersion = "";
        // A missing web.json, or one without a version, leaves currentVersion empty, which counts
        // as outdated.
        if (file.exists()) {
            String webVersion = JsonFiles.readFileText(webJsonPath);
            WebInfo webInfo = JsonFiles.fromJson(webVersion, WebInfo.class);
            if (webInfo != null && !TextUtils.isEmpty(webInfo.getVersion())) {
                currentVersion = webInfo.getVersion();
            }
        }
        LogUtils.logErrorTagged(TAG, "local version is " + currentVersion + " and api version is " + (packageInfo != null ? packageInfo.getVersion() : null));

        // Any difference in version, not only a higher one, triggers an update.
        if (packageInfo != null && (TextUtils.isEmpty(currentVersion) || !currentVersion.equals(packageInfo.getVersion()))) {
            if (check) {
                downloadPackage(packageInfo.getDownloadurl(), context);
            } else {
                pendingUpdate = true;
            }
        }

    }

    public static void onPackageError(Throwable throwable) throws Exception {
        LogUtils.logErrorTagged(TAG, "web response error:" + throwable.getMessage());
    }

    /* 删除网页目录在后台 */
    public static void deleteWebDirInBackground() {
        // Deletion runs on a plain thread so the caller returns at once.
        new Thread(WebPackageManager::deleteWebDir).start();
    }

    public static void deleteWebDir() {
        FileUtils.deleteAllFile(new File(mobileDir));
    }

    /* 下载网页 */
    public static void downloadPackage(String downloadUrl, Context context) {
        // Without storage permission or a URL, nothing happens and webReady keeps its value.
        if (StoragePathUtils.hasStoragePermission(context) && !TextUtils.isEmpty(downloadUrl)) {

            // Cleared for the whole download so that getWebIndexUrl stops serving local files
            // until the copy succeeds or any step fails.
            webReady = false;

            String zipFileFolder = zipDir;
            File file = new File(zipFileFolder + File.separator + "mobile.zip");
            // An old mobile.zip is removed so the download writes a fresh file; otherwise the zip
            // folder is created if missing.
            if (file.exists()) {
                boolean success = file.delete();
                LogUtils.logInfoTagged(TAG, "deleteResult>>>" + success);
            } else {
                File zipFolder = new File(zipFileFolder);
                if (!zipFolder.exists()) {
                    zipFolder.mkdirs();
                }
            }

            final String fileName = "mobile.zip";
            DownloadRequestBean requestBean = new DownloadRequestBean();
            requestBean.setMessageWhat(200)
                    .setFileName(fileName)
                    .setFileFolder(zipFileFolder)
                    .setRequestUrl(downloadUrl);

            HttpRequestUtils.downloadRequest(requestBean, new DefaultDownloadListener() {
                @Override
                public void onFinish(int what, String filePath) {
                    LogUtils.logInfoTagged(getTag(), "onFinish>>>>");
                    // Verification and unzipping run on a new thread rather than in the listener
                    // callback.
                    new Thread(() -> onDownloadComplete(context)).start();
                }


                @Override
                public void onDownloadError(int what, Exception exception) {
                    LogUtils.logInfoTagged(getTag(), "onDownloadError>>>> " + exception.getMessage());
                    // 下载失败，恢复网页可用
                    setWebReady(true);
                }
            });
        }
    }

    public static void onDownloadComplete(Context context) {
        // 解压前先删除之前的
        FileUtils.deleteAllFile(new File(getMobileZipDir()));
        LogUtils.logInfoTagged(getTag(), "DeleteFile>>>>   zipFileFolder");

        // Old files under mobileZipDir were cleared just before this, so files from an earlier
        // package cannot mix into the copy.
        File zipFile = new File(getZipDir() + File.separator + "mobile.zip");
        // The MD5 from packageInfo must be non-empty and equal the file's MD5; otherwise the zip
        // is deleted and zipValid becomes false.
        if (!TextUtils.isEmpty(getPackageInfo().getMd5()) && getPackageInfo().getMd5().equals(Md5Utils.fileMd5(zipFile))) {
            // Extracts into zipDir; unzipWebPackage later copies from mobileZipDir beneath it.
            setZipValid(ZipUtils.unzipFile(zipFile, getZipDir(), true));
            LogUtils.logInfoTagged(getTag(), "DeleteFile>>>>  zipSuccess " + isZipValid());
        } else {
            if (zipFile.exists()) {
                boolean deleteSuccess = zipFile.delete();
                LogUtils.logInfoTagged(getTag(), "DeleteFile>>>>   zipFile " + deleteSuccess);
            }
            setZipValid(false);
        }

        if (isZipValid()) {
            unzipIfNeeded(context);
        }

        // A failed check or unzip restores webReady, so the existing local copy stays usable.
        if (!isZipValid()) {
            setWebReady(true);
        }
    }

    /* 安排解压 */
    public static void unzipIfNeeded(Context context) {
        scheduleUnzip(context);
    }

    /* 设置前台标识，离开前台时执行待解压任务 */
    public static void setForeground(boolean foreground, Context context) {
        // Leaving the foreground runs a copy that scheduleUnzip deferred; entering the foreground
        // only sets the flag.
        WebPackageManager.foreground = foreground;
        if (!foreground && needUnzip) {
            scheduleUnzip(context);
        }
    }

    /**
     * 获取网址
     *
     * @return 网址地址
     */
    public static String getWebIndexUrl(Context context) {
        // Local pages are offered only after the policy-permission preference has been set.
        boolean permissionsGranted = SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, context);

        if (!permissionsGranted) {
            return getFallbackUrl();
        }

        String indexDir = mobileDir;
        File file = new File(indexDir, "web.json");

        if (!StoragePathUtils.hasStoragePermission(context) || !file.exists()) {
            return getFallbackUrl();
        }

        String webJsonPath = indexDir + File.separator + "web.json";
        String webVersion = JsonFiles.readFileText(webJsonPath);
        boolean webZipSuccess = SPUtils.getBoolean("ZIP_SUCCESS", false, context);
        // This local reads the persisted NEED_UNZIP preference and shadows the static field of the
        // same name.
        boolean needUnzip = SPUtils.getBoolean("NEED_UNZIP", false, context);

        WebInfo webInfo = JsonFiles.fromJson(webVersion, WebInfo.class);
        // While a newer package is waiting to be downloaded, the old local copy is not served.
        if (pendingUpdate) {
            return getFallbackUrl();
        }

        if (needUnzip) {
            // A deferred copy is retried here, and the fallback URL is used in the meantime.
            scheduleUnzip(context);
            return getFallbackUrl();
        }

        if (webInfo == null || webInfo.getModel() == null || webInfo.getModel().getIndex() == null) {
            return getFallbackUrl();
        }

        String indexFile = webInfo.getModel().getIndex();
        File indexFileOnDisk = new File(indexDir + File.separator + indexFile);

        if (!indexFileOnDisk.exists()) {
            return getFallbackUrl();
        }

        if (webZipSuccess && webReady) {
            // Marks the manager as foreground, so any copy scheduled while this page is shown is
            // deferred until setForeground(false).
            setForeground(true, context);
            return "file:///" + indexDir + File.separator + indexFile;
        } else if (!webZipSuccess) {
            // Files exist but no copy has succeeded, so the directory is removed in the
            // background.
            deleteWebDirInBackground();
        }

        return getFallbackUrl();
    }

    public static String getTag() {
        return TAG;
    }

    public static void setWebReady(boolean ready) {
        webReady = ready;
    }

    public static String getMobileZipDir() {
        return mobileZipDir;
    }

    public static String getZipDir() {
        return zipDir;
    }

    public static WebPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public static boolean isZipValid() {
        return zipValid;
    }

    public static void setZipValid(boolean valid) {
        zipValid = valid;
    }

    public static void scheduleUnzip(Context context) {
        // When not in the foreground, the copy starts at once on a new thread; otherwise it is
        // deferred. Either way the decision is persisted in NEED_UNZIP, so it survives a restart.
        if (!foreground) {
            needUnzip = false;
            new Thread(() -> unzipWebPackage(context)).start();
        } else {
            needUnzip = true;
        }
        SPUtils.putBoolean("NEED_UNZIP", needUnzip, context);
    }

    public static void unzipWebPackage(Context context) {
        try {
            needUnzip = false;
            File indexDirFile = new File(mobileDir);
            // Old pages are deleted before copying, and a failed copy deletes its partial result,
            // leaving no local page until the next package.
            FileUtils.deleteAllFile(indexDirFile);
            webReady = FileUtils.copyFolder(mobileZipDir, mobileDir);

            // 复制失败时清理网页目录
            if (!webReady) {
                FileUtils.deleteAllFile(indexDirFile);
            }

            if (webReady) {
                // This method only ever sets ZIP_SUCCESS to true and never clears it, so a failed
                // copy leaves any earlier true value in place.
                SPUtils.putBoolean("ZIP_SUCCESS", true, context);
            }

            // The zip and its extracted tree are removed whenever no exception occurs, so the next
            // update downloads again.
            FileUtils.deleteAllFile(new File(zipDir));
        } catch (Exception e) {
            // Exceptions are only printed; needUnzip was already cleared, so a copy that throws is
            // not retried.
            e.printStackTrace();
        }

    }

    public static void refreshWebPackage(Context context, boolean handleDownload) {
        checkWebPackage(context, handleDownload);
    }

    /**
     * 获取网页失效时的网址
     *
     * @return 默认网址地址
     */
    public static String getFallbackUrl() {
        // Remote page used whenever the local copy cannot be served.
        return "https://m.sdwan.example/v2/find";
    }
}
