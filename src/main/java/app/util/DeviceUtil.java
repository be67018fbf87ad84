/*
 * Collects static helpers for the app's screens: opening URLs, settings and calls through intents,
 * camera orientation and permission checks, and input checks for passwords, phone numbers and
 * device codes. It also converts units and drawables and queries the app version, user agent,
 * network and process state. The only shared state is the static toast, which showToast replaces
 * on each call. The camera permission path runs checkCameraPermission, then
 * checkCameraPermissionResult or onCameraPermissionError, and each result or error ends in one
 * onSuccess or onDenied call.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.Surface;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivatia.pgymanager.R;

import permission.PermissionCallback;

import java.util.List;
import java.util.regex.Pattern;

public class DeviceUtil {

    /**
     * Holds the last toast from showToast so that the next call can cancel it before showing its
     * own.
     */
    public static Toast toast;

    /**
     * Any failure, such as no activity to handle the URI, is only logged; tryOpenUrl is the
     * variant that reports the outcome.
     */
    public static void openUrl(String str, Context context) {
        try {
            Uri parse = Uri.parse(str);
            Intent intent = new Intent("android.intent.action.VIEW", parse);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for an empty URL or when startActivity throws, and true once the view intent
     * has been started.
     */
    public static boolean tryOpenUrl(String url, Context context) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean flag = false;
        try {
            Uri uriParse = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uriParse);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            flag = true;
        } catch (Exception ignored) {
        }
        return flag;
    }

    /**
     * Sets the preview rotation from the camera's mounting orientation and the current display
     * rotation.
     */
    public static void setCameraDisplayOrientation(int cameraid, Camera camera, Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraid, info);
        int degrees = 0;
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0) {
            degrees = 0;
        } else if (rotation == Surface.ROTATION_90) {
            degrees = 90;
        } else if (rotation == Surface.ROTATION_180) {
            degrees = 180;
        } else if (rotation == Surface.ROTATION_270) {
            degrees = 270;
        }
        // Front cameras are mirrored, so the sum is negated: orientation 270 at 90 degrees gives
        // (360 - 0) % 360 = 0. Back cameras subtract instead: orientation 90 at 0 degrees gives
        // 90.
        int iOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - ((info.orientation + degrees) % 360)) % 360 : ((info.orientation - degrees) + 360) % 360;
        camera.setDisplayOrientation(iOrientation);
    }

    /**
     * Cancelling the previous toast makes rapid calls replace the message instead of queuing it.
     */
    public static void showToast(int msgRes, Context context) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msgRes, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void openAppSettings(Activity activity) {
        try {
            Uri parse = Uri.parse("package:" + activity.getPackageName());
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", parse);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // If the app details screen cannot be opened, the list of all applications is opened
            // instead.
            Intent intent = new Intent();
            intent.setAction("android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS");
            activity.startActivity(intent);
        }
    }

    /**
     * Probes the camera by opening the default camera and writing its parameters back. Any
     * exception counts as unavailable, and an opened camera is released afterwards.
     */
    public static boolean isCameraAvailable() {
        boolean available = false;
        Camera camera = null;
        try {
            camera = Camera.open();
            camera.setParameters(camera.getParameters());
            available = true;
        } catch (Exception e) {
        }

        if (camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return available;
    }

    public static void checkCameraPermission(Activity activity, PermissionCallback callback) {
        // Below API 23 there are no runtime permissions, so the camera is probed directly; from 23
        // on, the permission request result is re-checked in checkCameraPermissionResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (isCameraAvailable()) {
                callback.onSuccess();
            } else {
                callback.onDenied();
            }
        } else {
            PermissionDialogs.checkCameraPermission(activity)
                    .subscribe(granted -> {
                        checkCameraPermissionResult(activity, callback, granted);
                    }, throwable -> {
                        onCameraPermissionError(callback, throwable);
                    });
        }
    }

    /**
     * Accepts 6 to 16 characters made of letters, digits or hyphens that are not all digits:
     * "abc-12" passes and "123456" fails.
     */
    public static boolean isPasswordValid(final EditText text) {
        final int length = text.getText().toString().length();
        if (length < 6 || length > 16) {
            return false;
        }
        if (!isAlphanumeric(text.getText().toString())) {
            return false;
        }
        return !isDigitsOnly(text);
    }

    /**
     * Any exception from startActivity, for example one caused by a missing call permission, shows
     * a toast instead.
     */
    public static void callPhone(String phone, Context context) {
        try {
            context.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone)));
        } catch (Exception e) {
            showToast(R.string.call_permission_denied, context);
        }
    }

    /**
     * Returns true for empty text, because no character fails the check.
     */
    public static boolean isDigitsOnly(final EditText editText) {
        final String trim = editText.getText().toString();
        for (int i = 0; i < trim.length(); ++i) {
            final char char1 = trim.charAt(i);
            if (char1 < '0' || char1 > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows ASCII letters, digits and the hyphen, and returns false for an empty string because b
     * is set only inside the loop.
     */
    public static boolean isAlphanumeric(final String str) {
        boolean b = false;
        for (int i = 0; i < str.length(); ++i) {
            final char char2 = str.charAt(i);
            if ((char2 < 'a' || char2 > 'z') && (char2 < 'A' || char2 > 'Z') && char2 != '-' && (char2 < '0' || char2 > '9')) {
                return false;
            }
            b = true;
        }
        return b;
    }

    /**
     * Matches "sn:" or "sn=" anywhere in the input, ignoring case, so "SN:ABC" counts.
     */
    public static boolean isSerialNumber(String input) {
        final String lowerCase = input.toLowerCase();
        return lowerCase.contains("sn:") || lowerCase.contains("sn=");
    }

    public static boolean isDeviceCode(String input) {
        // matches requires the whole input to be exactly 12 digits; otherwise a serial-number
        // marker is accepted.
        return Pattern.compile("\\d{12}").matcher(input).matches() || isSerialNumber(input);
    }

    public static boolean isLoginUrl(String url) {
        // True for a non-empty URL that contains either fixed login host string, or for any device
        // code.
        return !TextUtils.isEmpty(url) && (url.contains("login.vendor.example") || url.contains("t.login.vendor.net.example") || isDeviceCode(url));
    }

    public static boolean containsIllegalChar(String str) {
        if (str != null && str.length() != 0) {
            // Finds any of < > ' " ] ) or the full-width parentheses; null or empty input returns
            // false.
            return Pattern.compile("[<>\'\"\\]\\)\\（\\）]").matcher(str).find();
        }
        return false;
    }

    /**
     * The outcome comes from re-reading whether CAMERA is granted, whatever the request emitted.
     */
    public static void checkCameraPermissionResult(Activity activity, PermissionCallback permissionCallback, Boolean isSuc) throws Exception {
        if (PermissionDialogs.hasPermission(activity, Manifest.permission.CAMERA)) {
            permissionCallback.onSuccess();
        } else {
            permissionCallback.onDenied();
        }
    }

    public static int dpToPx(int i, Context context) {
        // The cast truncates: 10 dp at density 2.75 gives 27.5, which is returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) i, context.getResources().getDisplayMetrics());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own bitmap. Other drawables are drawn into a new ARGB_8888
        // bitmap of their intrinsic size, which must be positive for createBitmap.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmapCreateBitmap;
    }

    public static boolean isPhoneNumber(EditText editText) {
        // Requires exactly 11 digits, starting with 1.
        return Pattern.compile("^1\\d{10}$").matcher(editText.getText().toString()).matches();
    }

    public static String getAppUserAgent() {
        return "pgymgr/" + "3.4.1" + " (Android)";
    }

    public static String getAppVersionName(Context context) {
        String nameStr = null;
        try {
            // Returns null if the package info lookup fails.
            nameStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nameStr;
    }

    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Falls back to 720 when no window manager is available.
        return windowManager != null ? windowManager.getDefaultDisplay().getWidth() : 720;
    }

    public static String getEscapedUserAgent(Context context) {
        String ua;
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // If the WebView user agent cannot be read, the JVM http.agent property is used
            // instead.
            ua = System.getProperty("http.agent");
        }
        StringBuffer sbEscapedUa = new StringBuffer();
        for (int i = 0; i < ua.length(); i++) {
            char c = ua.charAt(i);
            if (c <= 31 || c >= 127) {
                sbEscapedUa.append(String.format("\\u%04x", Integer.valueOf(c)));
            } else {
                sbEscapedUa.append(c);
            }
        }
        return sbEscapedUa.toString();
    }

    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            // A lookup that throws NameNotFoundException is logged and yields false.
            context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        // True only when a running process named after this package has foreground importance; a
        // null process list gives false.
        for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(EditText editText) {
        return editText == null || TextUtils.isEmpty(editText.getText());
    }

    public static boolean isNetworkAvailable(Context context) {
        // False when the context, the connectivity service or the active network info is null.
        boolean available = false;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    available = info.isAvailable();
                }
            }
        }
        return available;
    }

    public static void togglePasswordVisibility(boolean visible, EditText etPwd, ImageView ivShowPwd) {
        if (visible) {
            ivShowPwd.setImageResource(R.drawable.password_visible);
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT);
            // Moves the caret to the end of the text after the input type changes.
            etPwd.setSelection(etPwd.getText().toString().length());
        } else {
            ivShowPwd.setImageResource(R.drawable.password_invisible);
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPwd.setSelection(etPwd.getText().toString().length());
        }
    }

    /**
     * Any error in the permission request is reported as a denial.
     */
    public static void onCameraPermissionError(PermissionCallback permissionCallback, Throwable th) throws Exception {
        permissionCallback.onDenied();
    }
}
