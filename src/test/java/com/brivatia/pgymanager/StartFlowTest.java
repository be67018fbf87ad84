/*
 * Checks the route from the launcher to the login screen under three conditions: a fresh install,
 * a later start without policy consent, and a later start with consent but no network. The flags
 * first_login and REQUEST_POLICY_PERMISSION are written into the app's shared preferences before
 * launch to choose the case. The host's run(Duration) advances the main looper and returns the
 * screen then on top, which is how the timing is measured.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.brivatia.pgymanager.activity.AdActivity;
import com.brivatia.pgymanager.activity.GuideActivity;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final AppHost host = new AppHost();

    @Test
    public void freshInstallGoesFromLauncherThroughGuideToLogin() {
        Activity first = host.launch();
        assertTrue(first instanceof AdActivity);
        Activity guide = host.settle();
        assertEquals(GuideActivity.class, guide.getClass());
        // The guide itself records that the first start has happened, so the next launch skips the
        // guide.
        assertFalse(SPUtils.getBoolean("first_login", true, guide));
        guide.findViewById(R.id.pager_skip).performClick();
        // Skipping leads to the login screen within 500 ms of looper time, and on a fresh install
        // its policy dialog is showing.
        LoginActivity login = (LoginActivity) host.run(Duration.ofMillis(500));
        assertTrue("the policy popup asks for consent", login.policyDialog.isShowing());
    }

    @Test
    public void laterStartWithoutConsentWaitsHalfASecondThenOpensLogin() {
        SPUtils.putBoolean("first_login", false, host.app);
        host.launch();
        // At 400 ms the ad screen is still up, and by 600 ms the login screen is on top, so the
        // switch falls between the two.
        assertEquals(AdActivity.class, host.run(Duration.ofMillis(400)).getClass());
        assertEquals(LoginActivity.class, host.run(Duration.ofMillis(200)).getClass());
    }

    @Test
    public void laterStartWithConsentButNoNetworkSkipsTheAdAndOpensLogin() {
        SPUtils.putBoolean("first_login", false, host.app);
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, host.app);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the ad is skipped even though consent was already given.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.launch();
        LoginActivity login = (LoginActivity) host.run(Duration.ofMillis(600));
        // The policy dialog is never created when consent was recorded.
        assertTrue("consent was given before", login.policyDialog == null);
    }
}
