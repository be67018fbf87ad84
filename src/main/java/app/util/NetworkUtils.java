/*
 * Reports whether the connectivity service has an active network that is marked available,
 * returning false when there is no active network.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * 与网络相关的Util。
 */
public final class NetworkUtils {

    /**
     * @return {@link ConnectivityManager#getActiveNetworkInfo() 获取当前可用网络 存在并且可用}
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mg = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return mg.getActiveNetworkInfo() != null ? mg.getActiveNetworkInfo().isAvailable() : false;
    }
}
