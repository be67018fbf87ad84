/*
 * Compares the channel from UMUtils with "google". Calling equals on the literal handles null, so
 * a missing channel counts as unrestricted.
 */
package util;

import com.umeng.commonsdk.utils.UMUtils;

import app.util.AppContext;

/**
 * The install channel, read from the manifest's UMENG_CHANNEL.
 */
public class ChannelInfo {

    /** Google Play's build asks for no storage or phone permission. */
    public static boolean isRestrictedChannel() {
        return "google".equals(UMUtils.getChannelByXML(AppContext.getApp()));
    }
}
