/*
 * Shows a short toast, centred on screen, from a string resource and keeps the latest one in the
 * static field.
 */
package app.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    public static Toast toast;

    public static void show(Context context, int msgRes) {
        toast = Toast.makeText(context, context.getString(msgRes), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
