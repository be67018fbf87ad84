/*
 * Asks the server whether a newer app version exists and caches the answer in static state for the
 * UI. checkUpgrade runs only when storage permission is held. It resets the dialog-shown flag and
 * sends the current version name, the platform string "android" and an MD5 of these plus a fixed
 * suffix. A reply with code 0 and isupgrade 1 becomes a DownloadInfo whose changelog has its list
 * tags stripped. Callers then ask isShowDownloadDialog, mark the dialog shown with
 * showDownloadDialog(true), read getDownloadInfo, and call cancelDisposable to drop a pending
 * request.
 */
package com.brivatia.pgymanager.util;

import android.content.Context;
import android.text.TextUtils;

import com.brivatia.pgymanager.bean.DownloadInfo;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpgradeUtils {

    private static final String TAG = CheckUpgradeUtils.class.getSimpleName();
    /**
     * Holds the last upgrade found. It is null until a reply reports one, and a later reply
     * reporting no upgrade does not clear it.
     */
    private static DownloadInfo mDownloadInfo;
    /**
     * Each checkUpgrade call overwrites this, so cancelDisposable only reaches the most recent
     * request.
     */
    private static Disposable checkDisposable;
    private static boolean isShowDownloadDialog;//是否显示过升级的对话框

    /**
     * 检测升级
     *
     * @param context context
     */
    public static void checkUpgrade(final Context context) {
        if (StorageUtils.hasStoragePermission(context)) {//如果没有权限就不请求网络了
            // Resetting here lets the result of each new check show the dialog again.
            isShowDownloadDialog = false;
            final String curVersionName = UIUtils.getAppVersionName(context);
            // The hash input is "android" + version + the fixed suffix. For version "1.2.0" the
            // string hashed starts with "android1.2.0".
            checkDisposable = HttpRequestUtils.checkUpdate(curVersionName, "android", MD5.getMd5("android" + curVersionName + "*=checkupgrade=*"))
                    .compose(SubscribeUtils.<String>switchSchedulers())
                    .subscribe(new Consumer<String>() {
                                   @Override
                                   public void accept(@NonNull String s) throws Exception {
                                       LogUtils.i(TAG, "onResponse>>>" + s);
                                       try {
                                           JSONObject jsonObject = new JSONObject(s);
                                           // A code other than 0 or an isupgrade other than 1
                                           // leaves mDownloadInfo unchanged. A missing key throws
                                           // JSONException, which is only printed.
                                           if (jsonObject.getInt("code") == 0) {
                                               JSONObject jsonObjectDatas = jsonObject.getJSONObject("datas");
                                               int isupgrade = jsonObjectDatas.getInt("isupgrade");
                                               if (isupgrade == 1) {
                                                   String newVersion = jsonObjectDatas.getString("version");
                                                   String downloadUrl = jsonObjectDatas.getString("downloadurl");
                                                   // The logs field is unescaped by UIUtils first, then
                                                   // formatMessage flattens its list markup into plain
                                                   // lines.
                                                   String message = formatMessage(UIUtils.getEscapeHtmlSequenceMessage(jsonObjectDatas.getString("logs")));
                                                   DownloadInfo downloadInfo = new DownloadInfo();
                                                   downloadInfo.setDownloadUrl(downloadUrl);
                                                   downloadInfo.setNewVersion(newVersion);
                                                   downloadInfo.setMessage(message);
                                                   setDownloadInfo(downloadInfo);
                                               }
                                           }
                                       } catch (JSONException e) {
                                           e.printStackTrace();
                                       }
                                   }
                               },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    LogUtils.i(TAG, "error>>>" + throwable.getLocalizedMessage());
                                }
                            }
                    );
        }
    }

    /**
     * 是否显示升级对话框
     *
     * @return true 如果弹出框没显示过且升级信息完整那么就应该弹出升级对话框
     */
    public static boolean isShowDownloadDialog() {
        // Returns true only if the dialog is not yet marked shown and the url, message and version
        // are all non-empty. A null mDownloadInfo gives false.
        if (!isShowDownloadDialog && mDownloadInfo != null && !TextUtils.isEmpty(mDownloadInfo.getDownloadUrl())
                && !TextUtils.isEmpty(mDownloadInfo.getMessage()) && !TextUtils.isEmpty(mDownloadInfo.getNewVersion())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置升级弹出框是否已经显示
     *
     * @param showDownloadDialog 已经弹出了
     */
    public static void showDownloadDialog(boolean showDownloadDialog) {
        isShowDownloadDialog = showDownloadDialog;
    }

    public static DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    private static void setDownloadInfo(DownloadInfo downloadInfo) {
        CheckUpgradeUtils.mDownloadInfo = downloadInfo;
    }

    /**
     * 格式化消息 以"</li>" 分割 并且 把 "<li>"&&"</li>"&&"<ol>"&&"</ol>"和标签过滤掉
     *
     * @param message message
     * @return String
     */
    private static String formatMessage(String message) {
        // Splits on "</li>" and joins the cleaned pieces with a newline after every piece except
        // the last. For "<ol><li>a</li><li>b</li></ol>" the pieces are "<ol><li>a", "<li>b" and
        // "</ol>", which clean to "a", "b" and "", giving "a\nb\n". Null or empty input gives "".
        if (!TextUtils.isEmpty(message)) {
            StringBuilder result = new StringBuilder();
            String[] split = message.split("</li>");
            for (int i = 0; i < split.length; i++) {
                if (i == split.length - 1) {
                    result.append(replaceMessage(split[i]));
                } else {
                    result.append(replaceMessage(split[i])).append("\n");
                }
            }
            return result.toString();
        } else {
            return "";
        }
    }

    /**
     * 把 "<li>"&&"</li>"&&"<ol>"&&"</ol>"和标签过滤掉
     *
     * @param message message
     * @return String
     */
    private static String replaceMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            return message.replace("<li>", "").replace("</li>", "")
                    .replace("<ol>", "").replace("</ol>", "");
        } else {
            return message;
        }
    }

    /**
     * 及时的释放资源
     */
    public static void cancelDisposable() {
        // Disposes the subscription from the latest checkUpgrade call through SubscribeUtils.
        SubscribeUtils.cancelDisposable(checkDisposable);
    }
}
