/*
 * Checks the server for a newer app version and keeps the parsed reply in static state for later
 * reads. checkUpgrade signs the request with an MD5 of the platform, the version name and a fixed
 * suffix. On reply, handleUpgradeResponse parses it into a DownloadInfo and stores it, and
 * hasUpgradeInfo then reports whether that stored info is complete. The checking flag is cleared
 * when a check starts and can be set through setChecking; while it is true, hasUpgradeInfo returns
 * false.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.brivatia.pgymanager.bean.DownloadInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Flowable;

public class UpgradeUtil {

    public static boolean checking;
    public static DownloadInfo downloadInfo;

    public static Flowable<Boolean> checkUpgrade(final Context mContext) {
        // Without storage permission no request is sent and the Flowable emits false; with it,
        // version "2.0" signs the string "android2.0*=checkupgrade=*".
        if (StoragePathUtils.hasStoragePermission(mContext)) {
            checking = false;
            String nameStr = DeviceUtil.getAppVersionName(mContext);
            String type = "android";
            String params = "android" + nameStr + "*=checkupgrade=*";
            return UserApi.checkLatestVersion(nameStr, type, Md5Utils.stringMd5(params))
                    .map(UpgradeUtil::handleUpgradeResponse)
                    .compose(RxUtils.flowableTransformer());
        }
        return Flowable.just(Boolean.FALSE);
    }

    public static Boolean handleUpgradeResponse(String info) throws Exception {
        setDownloadInfo(parseDownloadInfo(info));
        return true;
    }

    /**
     * A missing or malformed "version" object throws inside the try, so the returned DownloadInfo
     * keeps only the fields set before the failure; isforce is read from the top level, and the
     * rest from "version".
     */
    public static DownloadInfo parseDownloadInfo(String info) {
        DownloadInfo downloadInfo = new DownloadInfo();
        try {
            JSONObject jsonObject = new JSONObject(info);
            JSONObject versionObject = jsonObject.getJSONObject("version");
            if (versionObject.has("logs")) {
                JSONArray optJSONArray = versionObject.optJSONArray("logs");
                if (optJSONArray.length() > 0) {
                    // Only the first log entry's "logs" string is used, and an empty array sets an
                    // empty message.
                    downloadInfo.setMessage(formatLogs(optJSONArray.getJSONObject(0).optString("logs")));
                } else {
                    downloadInfo.setMessage("");
                }
            }
            String downloadUrl = "";
            if (versionObject.has("downloadurl")) {
                downloadUrl = versionObject.getString("downloadurl");
            }
            downloadInfo.setDownloadUrl(downloadUrl);
            downloadInfo.setForce(jsonObject.has("isforce") && jsonObject.getBoolean("isforce"));
            String newVersion = "";
            if (versionObject.has("versionno")) {
                newVersion = versionObject.getString("versionno");
            }
            downloadInfo.setNewVersion(newVersion);
            String md5 = "";
            if (versionObject.has("md5")) {
                md5 = versionObject.optString("md5");
            }
            downloadInfo.setMd5(md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return downloadInfo;
    }

    public static String formatLogs(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // For example, "<ol><li>A</li><li>B</li></ol>" splits into "<ol><li>A", "<li>B" and
        // "</ol>", which clean to "A", "B" and "", giving "A\nB\n".
        String[] split = str.split("</li>");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                sb.append(cleanLogLine(split[i]));
            } else {
                sb.append(cleanLogLine(split[i]));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static String cleanLogLine(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.replace("<li>", "").replace("</li>", "").replace("<ol>", "").replace("</ol>", "");
        }
        return str;
    }

    public static void setDownloadInfo(DownloadInfo downloadInfo) {
        UpgradeUtil.downloadInfo = downloadInfo;
    }

    public static DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public static void setChecking(boolean isChecking) {
        checking = isChecking;
    }

    public static boolean hasUpgradeInfo() {
        // Needs a finished check and a non-empty download URL, message and new version.
        return !checking && downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getDownloadUrl()) && !TextUtils.isEmpty(downloadInfo.getMessage()) && !TextUtils.isEmpty(downloadInfo.getNewVersion());
    }
}
