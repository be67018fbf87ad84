/*
 * Decides whether a URL from a web page should be handled here, returning true when it was.
 * Open-scheme links are counted in preferences, download links are swallowed when the target app
 * is installed, and package-host links are passed to UIUtils.openBrowser.
 */
package com.brivatia.pgymanager.util;

import android.content.Context;
import android.text.TextUtils;

public class WebOperationUtils {

    private static final String OPEN_JD_POLICY = "openapp.jdmobile";
    private static final String JD_DOWNLOAD = "wqs.jd.com/downloadApp";
    private static final String SKIP_JD_DOWNLOAD = "apk.360buyimg.com";
    private final static String LOAD_NUMS = "load_nums";

    public static boolean openJDUrl(String url, Context context) {
        if (TextUtils.isEmpty(url)) return false;
        if (url.contains(OPEN_JD_POLICY)) {
            // load_nums stops at 2, so it holds 0, 1 or 2. The first open-scheme link stores 1 and
            // returns true with no other action; from the second link on, the installed-package
            // check decides between opening the browser and false.
            int nums = SPUtils.getInt(LOAD_NUMS, 0, context);
            if (nums <= 1) {
                nums++;
                SPUtils.putInt(LOAD_NUMS, nums, context);
            }
            if (UIUtils.isApkInstalled(context, "com.jingdong.app.mall") && nums > 1) {
                UIUtils.openBrowser(url, context);
                return true;
            } else if (nums > 1) {
                url = "https://wqs.jd.com/downloadApp/downloadAppIOSMPage.html?channel=jd-msxotherbn&M_sourceFrom=sxbanner";
            } else return true;
        }
        // A download-page link counts as handled, with no action, when the package is already
        // installed.
        if (UIUtils.isApkInstalled(context, "com.jingdong.app.mall") && url.contains(JD_DOWNLOAD)) {
            return true;
        }
        // Links containing SKIP_JD_DOWNLOAD always go to the browser, whether or not the package
        // is installed.
        if (url.contains(SKIP_JD_DOWNLOAD)) {
            UIUtils.openBrowser(url, context);
            return true;
        }
        return false;
    }
}
