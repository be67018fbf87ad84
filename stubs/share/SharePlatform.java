package share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mob.MobSDK;

import java.util.HashMap;

/**
 * Stand-in for the share SDK's platform (stubs/: the SDK is not served). A platform is the app of
 * one social network; share hands the text and link to that app with a plain send intent; the
 * listener hears the error when the app is missing, else the platform's own answer (complete or
 * cancel), which a run plays at the listener.
 */
public class SharePlatform {
    public static final int ACTION_SHARE = 9;
    private static final HashMap<String, String> PACKAGES = new HashMap<>();

    static {
        PACKAGES.put("QQ", "com.tencent.mobileqq");
        PACKAGES.put("SinaWeibo", "com.sina.weibo");
        PACKAGES.put("WechatMoments", "com.tencent.mm");
        PACKAGES.put("a", "com.tencent.mm");
    }

    private String name;
    private PlatformListener listener;

    public SharePlatform() {
    }

    SharePlatform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setListener(PlatformListener listener) {
        this.listener = listener;
    }

    public boolean isInstalled() {
        Context context = MobSDK.getContext();
        try {
            context.getPackageManager().getPackageInfo(PACKAGES.get(name), 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }

    public void share(ShareParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(PACKAGES.get(name))
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.title)
                .putExtra(Intent.EXTRA_TEXT, params.text == null ? params.url : params.url == null ? params.text : params.text + " " + params.url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MobSDK.getContext().startActivity(intent);
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onPlatformError(this, ACTION_SHARE, e);
            }
        }
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String url;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * The title link and image URL only fill in the shared link when none is set yet, whereas
         * the share SDK keeps them as the title's own link and the image to share.
         */
        public void setTitleUrl(String titleUrl) {
            if (url == null) {
                url = titleUrl;
            }
        }

        public void setImageUrl(String imageUrl) {
            if (url == null) {
                url = imageUrl;
            }
        }

        /**
         * The image path, site and share type are dropped in this stub, unlike the share SDK,
         * which passes them on to the platform.
         */
        public void setImagePath(String imagePath) {
        }

        public void setSite(String site) {
        }

        public void setShareType(int shareType) {
        }
    }
}
