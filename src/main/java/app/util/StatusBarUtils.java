/*
 * Adjusts how the status bar looks. It can make the bar transparent with content drawn behind it,
 * give it a solid colour through a library helper, or switch its icons to dark using
 * vendor-specific window flags found by reflection. makeStatusBarTransparent applies the generic
 * platform flags first and then calls both vendor routines. Each vendor routine prints the
 * exception and returns false when its hidden field, class or method is missing.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 修改状态栏的颜色。
 */
public class StatusBarUtils {

    /**
     * 设置魅族状态栏图标的深浅色。
     *
     * @param activity {@link Activity}
     * @param dark     深色icon-{@code true}；浅色icon-{@code false}。
     * @return 执行结果。
     */
    public static boolean setMeizuStatusBarDark(Activity activity, boolean dark) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // One hidden static field supplies the bit mask and one hidden instance field holds
            // the flags; if either is missing, NoSuchFieldException leads to a false return.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Only that bit is set or cleared, so the other bits in the vendor flags field are
            // kept.
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // The changed params take effect only once they are written back to the window.
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置MIUI状态栏图标的深浅色。
     *
     * @param activity {@link Activity}
     * @param dark     深色icon-{@code true}；浅色icon-{@code false}。
     * @return 执行结果。
     */
    public static boolean setMiuiStatusBarDark(Activity activity, boolean dark) {
        try {
            // This lookup fails first on systems without the class, so in that case no window
            // changes are made.
            Class<?> clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int oldVisibility = window.getDecorView().getSystemUiVisibility();
            int newVisibility = oldVisibility;
            if (dark) {
                // The platform light-status-bar flag asks for dark icons; the rest of the existing
                // visibility bits are kept.
                newVisibility = newVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                newVisibility = newVisibility & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            window.getDecorView().setSystemUiVisibility(newVisibility);
            Class<? extends Window> windowClass = activity.getWindow().getClass();
            Field field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(clazz);
            Method setExtraFlags = windowClass.getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask; passing the flag as the mask, with either
            // the flag or 0 as the value, sets or clears just that bit.
            setExtraFlags.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置状态栏颜色为透明。
     *
     * @param activity {@link Activity}
     */
    public static void makeStatusBarTransparent(Activity activity) {
        int sdkInt = Build.VERSION.SDK_INT;

        Window window = activity.getWindow();

        // Translucent status must be cleared for the colour set below to show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // These flags are separate bits, so + gives the same result as |. The light-status-bar
        // flag is added only from API 23 (M) onward.
        int option = sdkInt >= Build.VERSION_CODES.M
                ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN + View.SYSTEM_UI_FLAG_LAYOUT_STABLE + View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN + View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        window.getDecorView().setSystemUiVisibility(option);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.TRANSPARENT);

        // The vendor calls run last and request dark icons again; each one returns false on
        // systems that lack its hooks.
        StatusBarUtils.setMiuiStatusBarDark(activity, true);
        StatusBarUtils.setMeizuStatusBarDark(activity, true);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        com.jaeger.library.StatusBarUtil.setColorNoTranslucent(activity, color);
    }
}
