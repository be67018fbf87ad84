/*
 * Wraps one listener in a shared debounce and sets it on every given view.
 */
package app.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listeners that ignore a repeated click within half a second.
 */
public class ClickUtils {
    private static final long INTERVAL = 500;

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        // One instance serves all the views, so a click on any of them also blocks the others for
        // 500 ms.
        View.OnClickListener debounced = new View.OnClickListener() {
            private long lastClick;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastClick >= INTERVAL) {
                    lastClick = now;
                    listener.onClick(v);
                }
            }
        };
        for (View view : views) {
            view.setOnClickListener(debounced);
        }
    }
}
