/*
 * Resolves colors and drawables through the application Resources taken from AppContext, so
 * AppContext.setApp must have run first; the variants without a theme pass null.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ResourceUtils {

    public static int getColorCompat(int itemResource, Resources.Theme theme) {
        Resources resources = AppContext.getApp().getResources();
        // The themed getColor overload exists only from API 23 (M); older devices use the overload
        // without a theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? resources.getColor(itemResource, theme) : resources.getColor(itemResource);

    }

    public static Drawable getDrawableCompat(int itemResource, Resources.Theme theme) {
        Resources resources = AppContext.getApp().getResources();
        return resources.getDrawable(itemResource, theme);
    }

    public static Drawable getDrawable(int itemResource) {
        return getDrawableCompat(itemResource, null);
    }

    public static int getColor(int itemResource) {
        return getColorCompat(itemResource, null);
    }
}
