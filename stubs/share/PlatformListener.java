package share;

import java.util.HashMap;

/** Stand-in for the share SDK (stubs/): how a share ended. */
public interface PlatformListener {
    void onPlatformComplete(SharePlatform platform, int action, HashMap<String, Object> result);

    void onPlatformError(SharePlatform platform, int action, Throwable throwable);

    void onPlatformCancel(SharePlatform platform, int action);
}
