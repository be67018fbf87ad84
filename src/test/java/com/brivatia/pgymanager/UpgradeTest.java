/*
 * Exercises the app's upgrade path and the companion client download against the stub server. Each
 * test sets the server's latest version and force flag, opens the main page, and waits for the
 * UpdateDialog that the page's check shows. The outcome is then read from the intents the host
 * records as sent outside the app: the unknown-sources settings page, an APK install intent, or
 * the client's launcher. The package manager's install permission starts off false, so the install
 * step waits for the settings round trip unless a test allows installs first.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;

import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.download.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.dialog.UpdateDialog;
import stubserver.StubServer;

import static com.brivatia.pgymanager.WebPageTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app upgrade and the companion client download: check, dialog, download, MD5, install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class UpgradeTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void startServer() {
        // By default the server reports version 3.4.1, not forced, so only the tests that raise
        // the version see a dialog.
        server = StubServer.start();
        server.latestAppVersion = "3.4.1";
        server.forceUpgrade = false;
        // Android's part: installs from this app not yet allowed.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    // Waits up to 10 seconds because the version check runs off the main thread after the page
    // opens.
    private UpdateDialog updateDialogOnTheMainPage() {
        host.openMainPage();
        host.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 10);
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    // Returns the first recorded intent with the APK MIME type, or null when no install was
    // started.
    private Intent installIntent() {
        for (Intent intent : host.external) {
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void anOlderAppDownloadsTheNewVersionAndInstallsItOnceInstallsAreAllowed() {
        server.latestAppVersion = "3.5.0";
        UpdateDialog dialog = updateDialogOnTheMainPage();
        assertEquals("New version 3.5.0", dialog.versionView.getText().toString());
        dialog.findViewById(R.id.btn_update).performClick();
        // Without force, the dialog closes as soon as the download begins.
        assertFalse(dialog.isShowing());
        // Installs from this app are not allowed yet: the system's settings page, for request 1010.
        MainWebViewActivity main = (MainWebViewActivity) host.top();
        host.await(() -> host.external(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) != null, 20);
        Intent settings = host.external(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The settings intent names this app's package as a package: URI, and nothing is installed
        // until the result comes back with installs allowed.
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        assertNull("not installed before it is allowed", installIntent());
        assertTrue(new File(DownloadService.downloadFolder, "pgymanager-3.5.0.apk").exists());
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Delivering the settings screen's result to the main page is what resumes the pending
        // install, now through a FileProvider content URI for the downloaded APK.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        Intent install = installIntent();
        assertTrue(install.getDataString().startsWith("content://com.brivatia.pgymanager.fileprovider/"));
        assertTrue(install.getDataString().endsWith("/pgymanager-3.5.0.apk"));
    }

    @Test
    public void aForcedUpdateKeepsItsDialogAndADamagedDownloadIsRemoved() {
        server.latestAppVersion = "3.5.0";
        server.forceUpgrade = true;
        UpdateDialog dialog = updateDialogOnTheMainPage();
        // A forced update hides the cancel button and keeps the dialog open during the download.
        assertEquals(View.GONE, dialog.cancelButton.getVisibility());
        // An expected digest the downloaded file will not match, so the check fails, a toast
        // reports it, the file is deleted and no install intent is sent.
        dialog.md5 = "0123456789abcdef0123456789abcdef";
        dialog.findViewById(R.id.btn_update).performClick();
        assertTrue(dialog.isShowing());
        host.await(() -> host.app.getString(R.string.check_md5_failure).equals(ShadowToast.getTextOfLatestToast()), 10);
        assertFalse(new File(DownloadService.downloadFolder, "pgymanager-3.5.0.apk").exists());
        assertNull(installIntent());
    }

    @Test
    public void theLatestVersionShowsNoDialog() throws Exception {
        host.openMainPage();
        host.run(java.time.Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        // A server that answers with no version at all offers nothing either.
        assertTrue(app.util.UpgradeUtil.handleUpgradeResponse("{\"isforce\":false}"));
        assertFalse(app.util.UpgradeUtil.hasUpgradeInfo());
    }

    @Test
    public void tappingTheFinishedDownloadsNotificationInstallsIt() throws Exception {
        server.latestAppVersion = "3.5.0";
        updateDialogOnTheMainPage().findViewById(R.id.btn_update).performClick();
        host.await(() -> host.external(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) != null, 20);
        // Allowed later in the system's settings; the notification still shows the finished download.
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download's notification shows 100% when done. Sending its content intent after
        // installs were allowed starts the install and removes the notification.
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("100%", done.extras.getString(Notification.EXTRA_TEXT));
        done.contentIntent.send();
        host.settle();
        assertTrue(installIntent().getDataString().endsWith("/pgymanager-3.5.0.apk"));
        assertEquals("the notification goes with the install", 0, shadowOf(notifications).size());
    }

    @Test
    public void theCompanionClientIsDownloadedAndInstalledOrOpenedWhenItIsThere() {
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainWebViewActivity main = host.openMainPage();
        // The page's downloadVpn call takes JSON with the APK URL. When the client is not
        // installed, the file is downloaded and handed to the installer.
        page(main.mainWebView).downloadVpn("{\"url\":\"" + StubServer.BASE_URL + "/app/companion.apk\"}");
        host.await(() -> installIntent() != null, 20);
        assertTrue(installIntent().getDataString().endsWith("/companion.apk"));
        // Installed: it is opened.
        PackageInfo client = new PackageInfo();
        client.packageName = "dandelion.com.oray.dandelion";
        shadowOf(host.app.getPackageManager()).installPackage(client);
        // Registers a launcher activity for the installed package; with it the same page call
        // opens the client instead of downloading again. The last external intent then targets
        // that package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(client.packageName);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = client.packageName;
        activity.name = client.packageName + ".MainActivity";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(launcher, resolve(activity));
        page(main.mainWebView).downloadVpn("{\"url\":\"" + StubServer.BASE_URL + "/app/companion.apk\"}");
        host.settle();
        assertEquals(client.packageName, host.external.get(host.external.size() - 1).getComponent().getPackageName());
    }

    // Wraps the activity so the shadow package manager can resolve the launcher intent to it.
    private static android.content.pm.ResolveInfo resolve(ActivityInfo activity) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = activity;
        return info;
    }
}
