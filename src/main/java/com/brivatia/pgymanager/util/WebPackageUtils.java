package com.brivatia.pgymanager.util;

import android.content.Context;
import android.text.TextUtils;

import com.brivatia.nohttp.bean.DownloadRequestBean;
import com.brivatia.nohttp.listener.DefaultDownloadListener;
import com.brivatia.pgymanager.bean.WebInfo;
import com.brivatia.pgymanager.bean.WebPackageInfo;

import java.io.File;

public class WebPackageUtils {

    private static final String TAG = WebPackageUtils.class.getSimpleName();

    /**
     * Folder layout: BASE_PATH/web/mobile holds the live bundle, BASE_PATH/zip holds mobile.zip,
     * and the copy step reads the unpacked files from BASE_PATH/zip/mobile.
     */
    private static final String BASE_PATH = StorageUtils.getStoragePath();
    private static final String ZIP_FOLDER = "mobile";
    private static final String PATH = BASE_PATH + File.separator + "web";
    private static final String ZIP_PATH = BASE_PATH + File.separator + "zip";
    private static final String WEB_INFO_PATH = PATH + File.separator + ZIP_FOLDER;
    private static final String ZIP_INFO_PATH = ZIP_PATH + File.separator + ZIP_FOLDER;
    private static final String zipName = "mobile.zip";
    private static final String ZIP_SUCCESS = "ZIP_SUCCESS";
    /**
     * Starts true and is set false while a download and install is running, so getSDFileUrl will
     * not serve the local bundle in the middle of an update. It becomes true again on download
     * error or failed verification, or takes the result of the copy.
     */
    private static boolean unZipSuccess = true;
    private static boolean zipSuccess;
    /**
     * When true, the copy into the live folder is postponed and needUnZip records that it is still
     * owed. getSDFileUrl sets it whenever it returns the local bundle.
     */
    private static boolean assertUnZip = false;
    private static final String NEED_UNZIP = "NEED_UNZIP";
    private static boolean needUnZip = false;
    /**
     * Set only when a changed version was found with download false. It lives in memory only, so
     * getSDFileUrl prefers the remote page until the process ends.
     */
    private static boolean needUpdate = false;
    /**
     * Last server response that parsed. The download callback reads it again to get the expected
     * MD5.
     */
    private static WebPackageInfo webPackageInfo;

    private static final String WEB_JSON = "web.json";
    /**
     * Message id given to the download request, which is passed back as what in the listener
     * callbacks.
     */
    private static final int DOWNLOAD_WHAT_TAG = 200;

    /**
     * With download false, a detected change only sets needUpdate and nothing is fetched.
     */
    public static void checkWebPackage(Context context, boolean download) {
        checkUpgrade(context, download);
    }

    /**
     * 检查web文件 是否需要更新
     */
    private static void checkUpgrade(Context context, boolean download) {
        HttpRequestUtils.checkWebPackage()
                .compose(SubscribeUtils.switchSchedulers())
                .subscribe(responseBody -> {
                    LogUtils.i(TAG, "web response:" + responseBody);
                    // If parsing throws, the assignment is skipped and webPackageInfo keeps the
                    // value from an earlier call, or null.
                    try {
                        webPackageInfo = LocalJsonResolutionUtils.JsonToObject(responseBody, WebPackageInfo.class);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "parse webPackageInfo error!");
                    }
                    File file = new File(WEB_INFO_PATH, WEB_JSON);
                    // Stays empty when web.json is missing or has no version, and an empty local
                    // version always counts as needing an update.
                    String localVersion = "";
                    if (file.exists()) {
                        String webInfoContent = LocalJsonResolutionUtils.getJSON(WEB_INFO_PATH + File.separator + WEB_JSON);
                        WebInfo webInfo = LocalJsonResolutionUtils.JsonToObject(webInfoContent, WebInfo.class);
                        if (webInfo != null && !TextUtils.isEmpty(webInfo.getVersion())) {
                            localVersion = webInfo.getVersion();
                        }
                    }
                    // 成功获取到线上版本信息 且本地版本为空或与线上版本号不一致时需要更新
                    if (webPackageInfo != null && (TextUtils.isEmpty(localVersion) || !localVersion.equals(webPackageInfo.getVersion()))) {
                        // The check is plain string inequality, not ordering. Local "1.2" against
                        // server "1.3" updates, and so does "1.3" against "1.2"; equal strings do
                        // nothing.
                        if (download) {
                            downloadZipPackage(webPackageInfo.getDownloadurl(), context);
                        } else {
                            needUpdate = true;
                        }
                    }
                }, throwable -> LogUtils.e(TAG, "web response error:" + throwable.getMessage()));
    }

    /**
     * 下载网页zip包
     *
     * @param downloadUrl
     */
    private static void downloadZipPackage(final String downloadUrl, Context context) {
        // Returns before unZipSuccess is touched, so the existing bundle stays servable.
        if (!StorageUtils.hasStoragePermission(context) || TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        unZipSuccess = false;
        // An old zip is deleted before downloading so the MD5 check only ever sees the new file;
        // otherwise the zip folder is created if absent.
        File zipFile = new File(ZIP_PATH + File.separator + zipName);
        if (zipFile.exists()) {
            zipFile.delete();
        } else {
            File zipFileFolder = new File(ZIP_PATH);
            if (!zipFileFolder.exists()) {
                zipFileFolder.mkdirs();
            }
        }
        DownloadRequestBean bean = new DownloadRequestBean();
        bean.setMessageWhat(DOWNLOAD_WHAT_TAG).setFileName(zipName).setFileFolder(ZIP_PATH).setRequestUrl(downloadUrl);
        com.brivatia.nohttp.request.HttpRequestUtils.downloadRequest(bean, new DefaultDownloadListener() {

            @Override
            public void onFinish(int what, String fileFolder) {
                LogUtils.i(TAG, "onFinish>>>>");
                // Clearing, hashing, unpacking and copying run on a new thread instead of inside
                // the download callback.
                new Thread(() -> {
                    // Empties the previous extraction so the later copy only picks up files from
                    // this archive.
                    FileUtils.deleteAllFile(new File(ZIP_INFO_PATH));
                    LogUtils.i(TAG, "DeleteFile>>>>   zipFileFolder");
                    File zipFile = new File(ZIP_PATH + File.separator + zipName);
                    LogUtils.i(TAG, "checkMD5 >>>>   webPackage MD5：" + webPackageInfo.getMd5() + "File MD5: " + MD5.getFileMD5Ex(zipFile));
                    // Requires a non-empty server MD5 that equals the file's MD5. On a mismatch
                    // the downloaded zip is deleted and nothing is installed.
                    if (!TextUtils.isEmpty(webPackageInfo.getMd5()) && webPackageInfo.getMd5().equals(MD5.getFileMD5Ex(zipFile))) {
                        zipSuccess = ZipUtils.upZipFile(zipFile, ZIP_PATH, true);
                        LogUtils.i(TAG, "DeleteFile>>>>  zipSuccess " + zipSuccess);
                    } else if (zipFile.exists()) {
                        zipFile.delete();
                        zipSuccess = false;
                    } else {
                        zipSuccess = false;
                    }
                    // On success unZipFile sets unZipSuccess itself or defers the copy. On failure
                    // the flag is reset so the old bundle can still be served.
                    if (zipSuccess) {
                        unZipFile(context);
                    }
                    if (!zipSuccess) {
                        unZipSuccess = true;
                    }
                }).start();
            }

            @Override
            public void onDownloadError(int what, Exception exception) {
                LogUtils.i(TAG, "onDownloadError>>>> " + exception.getMessage());
                // A failed download leaves the live folder untouched and reopens it for use.
                unZipSuccess = true;
            }
        });
    }

    /**
     * When not deferred, a background thread empties the live folder and copies the extraction in.
     * It records ZIP_SUCCESS on success and wipes the whole zip folder either way. If the copy
     * fails, the live folder is emptied again so a partial bundle is never served; getSDFileUrl
     * then finds no web.json and returns the remote URL. NEED_UNZIP is saved at once with the
     * value at call time, before the thread finishes.
     */
    private static void unZipFile(Context context) {
        if (!assertUnZip) {
            needUnZip = false;
            new Thread(() -> {
                try {
                    needUnZip = false;
                    File webFile = new File(WEB_INFO_PATH);
                    FileUtils.deleteAllFile(webFile);
                    unZipSuccess = FileUtils.copyFolder(ZIP_INFO_PATH, WEB_INFO_PATH);
                    if (!unZipSuccess) {
                        FileUtils.deleteAllFile(webFile);
                    }
                    if (unZipSuccess) {
                        SPUtils.putBoolean(ZIP_SUCCESS, true, context);
                    }
                    File zipFile = new File(ZIP_PATH);
                    FileUtils.deleteAllFile(zipFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            needUnZip = true;
        }
        SPUtils.putBoolean(NEED_UNZIP, needUnZip, context);
    }

    /**
     * Turning deferral off runs a copy that was postponed earlier.
     */
    public static void setAssertUnZip(boolean unzip, Context context) {
        assertUnZip = unzip;
        if (!assertUnZip && needUnZip) {
            unZipFile(context);
        }
    }

    /**
     * Returns the remote URL unless the REQUEST_POLICY_PERMISSION preference is true, storage
     * permission is held and web.json exists. The local zipSuccess and needUnZip hide the static
     * fields and hold the saved values, while unZipSuccess below is the in-memory static.
     */
    public static String getSDFileUrl(Context context) {
        boolean targetVersion = SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, context);
        if (!targetVersion) {
            return getRemoteUrl();
        }
        File webJsonFile = new File(WEB_INFO_PATH, WEB_JSON);
        if (StorageUtils.hasStoragePermission(context) && webJsonFile.exists()) {
            String path = WEB_INFO_PATH;
            String webInfoContent = LocalJsonResolutionUtils.getJSON(WEB_INFO_PATH + File.separator + WEB_JSON);
            boolean zipSuccess = SPUtils.getBoolean(ZIP_SUCCESS, false, context);
            boolean needUnZip = SPUtils.getBoolean(NEED_UNZIP, false, context);
            WebInfo webInfo = LocalJsonResolutionUtils.JsonToObject(webInfoContent, WebInfo.class);
            // 已检查到更新 使用线上版本
            if (needUpdate) {
                LogUtils.i(TAG, "getSDFileUrl---needUpdate" + getRemoteUrl());
                return getRemoteUrl();
            }
            // A copy postponed in an earlier run is started now and the remote page is used
            // meanwhile.
            if (needUnZip) {
                LogUtils.i(TAG, "getSDFileUrl 000" + getRemoteUrl());
                unZipFile(context);
                return getRemoteUrl();
            }
            if (webInfo == null || webInfo.getModel() == null || webInfo.getModel().getIndex() == null) {
                LogUtils.i(TAG, "getSDFileUrl 222" + getRemoteUrl());
                return getRemoteUrl();
            }
            String webRelativeUrl = webInfo.getModel().getIndex();
            if (new File(path + File.separator + webRelativeUrl).exists()) {
                LogUtils.i(TAG, "getSDFileUrlfile:///" + path + File.separator + webRelativeUrl + "version>>>" + webInfo.getVersion());
                if (zipSuccess && unZipSuccess) {
                    setAssertUnZip(true, context);
                    return "file:///" + path + File.separator + webRelativeUrl;
                } else {
                    LogUtils.i(TAG, "getSDFileUrl 4444 deleteOldWebInfo");
                    // Without a saved ZIP_SUCCESS the folder is treated as stale and removed. If
                    // only unZipSuccess is false, an install is running and the files are kept.
                    if (!zipSuccess) {
                        deleteOldWebInfo();
                    }
                    return getRemoteUrl();
                }
            } else {
                LogUtils.i(TAG, "getSDFileUrl 111" + getRemoteUrl());
                return getRemoteUrl();
            }
        }
        LogUtils.i(TAG, "getSDFileUrl 333" + getRemoteUrl());
        return getRemoteUrl();
    }

    private static void deleteOldWebInfo() {
        new Thread(() -> {
            File webFile = new File(WEB_INFO_PATH);
            FileUtils.deleteAllFile(webFile);
        }).start();
    }

    /**
     * 首页H5路径
     *
     * @return
     */
    private static String getRemoteUrl() {
        return "https://m.sdwan.example/v2/find";
    }

}
