/*
 * Decides whether an in-app web view should intercept a URL. It returns true when the URL is
 * handled or swallowed, and false to let the caller load it.
 */
package app.util;

import com.brivatia.pgymanager.util.SPUtils;

import android.content.Context;
import android.text.TextUtils;

public class UrlRouter {

    public static boolean handleUrl(String url, Context context) {
        if (TextUtils.isEmpty(url)) return false;

        if (url.contains("openapp.jdmobile")) {
            // load_nums counts hits on the app-open marker and stops growing at 2. The first hit
            // stores 1 and is swallowed. From the second hit on, the URL opens externally if the
            // named package is installed; otherwise it is replaced by a download page that is
            // checked below.
            int loadNums = SPUtils.getInt("load_nums", 0, context);
            if (loadNums <= 1) {
                SPUtils.putInt("load_nums", ++loadNums, context);
            }
            if (DeviceUtil.isPackageInstalled(context, "com.jingdong.app.mall") && loadNums > 1) {
                DeviceUtil.openUrl(url, context);
                return true;
            } else if (loadNums <= 1) {
                return true;
            }
            url = "https://wqs.jd.com/" +
                    "downloadApp/downloadAppIOSMPage.html?channel=jd-msxotherbn&M_sourceFrom=sxbanner";
        }

        if (DeviceUtil.isPackageInstalled(context, "com.jingdong.app.mall") && url.contains("wqs.jd.com/downloadApp")) {
            return true;
        } else if (url.contains("apk.360buyimg.com")) {
            DeviceUtil.openUrl(url, context);
            return true;
        }

        return false;
    }
}
