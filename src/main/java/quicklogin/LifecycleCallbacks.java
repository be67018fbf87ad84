/*
 * Counts started activities so WebPackageManager hears one foreground change per transition, not
 * one per screen. The first start reports true and the last stop reports false. The other
 * callbacks do nothing. It must be registered with the Application before any activity starts, or
 * a stop can arrive without its start.
 */
package quicklogin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.util.WebPackageManager;

/**
 * Tells WebPackageManager when the app comes to the foreground and when it leaves it, counted by
 * started activities.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedActivities;

    @Override
    public void onActivityStarted(Activity activity) {
        // The count is tested before it is incremented, so only the move from 0 to 1 reports. When
        // activity A opens B, B starts before A stops, so the count goes 1, 2, 1 and never reaches
        // 0.
        if (startedActivities++ == 0) {
            WebPackageManager.setForeground(true, activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is decremented before it is tested, so only the step from 1 to 0 reports the
        // app as gone to the background.
        if (--startedActivities == 0) {
            WebPackageManager.setForeground(false, activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
