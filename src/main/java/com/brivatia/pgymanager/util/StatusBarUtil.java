/*
 * Static helpers that tint the status bar, switch it to light mode or make it translucent. The
 * public entry points branch on SDK level: Lollipop and later use StatusBarLollipopCompact, KitKat
 * up to Lollipop uses StatusBarKitKatCompact, and below KitKat they do nothing.
 * setStatusBarLightMode first tries two reflection-based helpers that set non-standard window
 * flags, and falls back to the standard light-status-bar flag on Marshmallow and later.
 */
package com.brivatia.pgymanager.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 沉浸式状态栏
 */
public class StatusBarUtil {

    /**
     * 修改状态栏颜色，支持4.4以上版本
     *
     * @param activity
     * @param colorId
     */
    public static void setStatusBarColor(Activity activity, int colorId) {
        // 5.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop also meets the KitKat check, so the else-if restricts the KitKat helper to
            // API 19 and 20.
            StatusBarLollipopCompact.setStatusBarColor(activity, colorId);
        }
        // 4.4到5.0
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarKitKatCompact.setStatusBarColor(activity, colorId);
        }
    }

    /**
     * 设置状态栏透明
     *
     * @param activity
     */
    public static void translucentStatusBar(Activity activity) {
        // Same as the two-argument form with hideStatusBarBackground set to false.
        translucentStatusBar(activity, false);
    }

    /**
     * 设置状态栏透明
     *
     * @param activity
     * @param hideStatusBarBackground 隐藏状态栏背景
     */
    public static void translucentStatusBar(Activity activity, boolean hideStatusBarBackground) {
        // 5.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarLollipopCompact.translucentStatusBar(activity, hideStatusBarBackground);
        }
        // 4.4到5.0
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The KitKat helper takes no hideStatusBarBackground argument, so that flag only has
            // an effect on Lollipop and later.
            StatusBarKitKatCompact.translucentStatusBar(activity);
        }
    }

    /**
     * Uses the same SDK split as setStatusBarColor and passes the app bar, the collapsing layout
     * and the toolbar on to the chosen helper.
     */
    public static void setStatusBarColorForCollapsingToolbar(Activity activity, AppBarLayout appBarLayout, CollapsingToolbarLayout collapsingToolbarLayout, Toolbar toolbar, int statusColor) {
        // 5.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarLollipopCompact.setStatusBarColorForCollapsingToolbar(activity, appBarLayout, collapsingToolbarLayout, toolbar, statusColor);
        }
        // 4.4到5.0
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarKitKatCompact.setStatusBarColorForCollapsingToolbar(activity, appBarLayout, collapsingToolbarLayout, toolbar, statusColor);
        }
    }

    /**
     * 沉浸式状态栏图标高亮
     *
     */
    public static void setStatusBarLightMode(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The two reflection helpers are tried in order, and || stops at the first one that
            // returns true. Both are called with darkmode true.
            if (MIUISetStatusBarLightMode(activity, true) || FlymeSetStatusBarLightMode(activity, true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later the color is set directly; on KitKat it goes through
                    // setStatusBarColor, which routes to the KitKat helper.
                    activity.getWindow().setStatusBarColor(color);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setStatusBarColor(activity, color);
                }

            } else {
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so on API 19 to 22 with neither
                // reflection helper succeeding nothing changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setSystemUiVisibility replaces all current system UI flags with this single
                    // flag instead of adding it.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    activity.getWindow().setStatusBarColor(color);
                    ViewGroup contentView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
                    View rootView = contentView.getChildAt(0);
                    if (rootView != null) {
                        // fitsSystemWindows on the first child of the content view makes it leave
                        // room for the status bar, and requestApplyInsets asks for insets to be
                        // dispatched again so the change applies.
                        rootView.setFitsSystemWindows(true);
                        ViewCompat.requestApplyInsets(rootView);
                    }
                }
            }
        }
    }

    /**
     * Same SDK split, routed to each helper's setStatusBarWhiteForCollapsingToolbar.
     */
    public static void setStatusBarLightForCollapsingToolbar(Activity activity, AppBarLayout appBarLayout, CollapsingToolbarLayout collapsingToolbarLayout, Toolbar toolbar, int statusColor) {
        // 5.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarLollipopCompact.setStatusBarWhiteForCollapsingToolbar(activity, appBarLayout, collapsingToolbarLayout, toolbar, statusColor);
        }
        // 4.4到5.0
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarKitKatCompact.setStatusBarWhiteForCollapsingToolbar(activity, appBarLayout, collapsingToolbarLayout, toolbar, statusColor);
        }
    }

    /**
     * 让内容显示到状态栏下面
     * 禁止状态栏下面导航栏等的变色
     * @param activity
     */
    public static void setNavigationBarStatusBarTranslucent(Activity activity) {
        // The bar changes run only on Lollipop and later; the ActionBar hiding after this block
        // runs on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These flags let the content draw behind both the status bar and the navigation bar;
            // color 0 is fully transparent, so the content shows through.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            activity.getWindow().setNavigationBarColor(0);
            activity.getWindow().setStatusBarColor(0);
        }
        //隐藏ActionBar
        if (null != activity.getActionBar())
            activity.getActionBar().hide();
    }

    /**
     * Returns true only when every reflective step succeeds; any exception is printed and gives
     * false. Class.forName fails first, before any window change, but a failure after it leaves
     * the added and cleared window flags in place.
     */
    static boolean MIUISetStatusBarLightMode(Activity activity, boolean darkmode) {
        try {
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Window window = activity.getWindow();
            //增加状态栏图标高亮设置
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            Class clazz = activity.getWindow().getClass();
            // Reads a static field reflectively; getInt ignores its argument for static fields.
            int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static boolean FlymeSetStatusBarLightMode(Activity activity, boolean darkmode) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // darkFlag is static, hence getInt(null), while meizuFlags is per instance and is read
            // from the current attributes lp.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Only the one bit changes: if bit were 4 and value 1, darkmode gives 5 and the other
            // branch gives 1 again.
            if (darkmode) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // setAttributes pushes the edited attributes to the window so the change takes effect.
            activity.getWindow().setAttributes(lp);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将内容布局向下偏移相应距离
     *
     * @param activity
     * @param topPadding
     */
    static void setContentTopPadding(Activity activity, int topPadding) {
        // Pads the content container itself, so every child shifts down by topPadding pixels;
        // left, right and bottom padding are reset to 0.
        ViewGroup contentLayout = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        contentLayout.setPadding(0, topPadding, 0, 0);
    }

    /**
     * dp值转像素
     *
     * @param context
     * @param dpValue
     * @return
     */
    static int getPxFromDp(Context context, float dpValue) {
        // 24dp on a density-2.0 screen gives 48px. The cast truncates, so 24.7dp at density 1.0
        // gives 24.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
}
