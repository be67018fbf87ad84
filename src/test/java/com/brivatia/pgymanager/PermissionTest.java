/*
 * Checks that bridge calls needing a runtime permission ask for it and follow the user's answer.
 * Each test starts a stub server, opens the main page, calls the bridge method on page(...) and
 * answers the pending request through AppHost.answerPermissionRequest. A denial must give the
 * denial toast or dialog and no call, and a grant must send the call intent or open the scan
 * screen. Each test asks twice in a row, so a denial must not stop the next request from being
 * asked.
 */
package com.brivatia.pgymanager;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.activity.NewScanQRCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.brivatia.pgymanager.WebPageTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A permission not yet granted: the page's call asks for it, and the user's answer decides. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class PermissionTest {
    private final AppHost host = new AppHost();
    private MainWebViewActivity main;

    @Before
    public void openMainPage() {
        // The server handle is not kept, because these tests only need the server running.
        StubServer.start();
        main = host.openMainPage();
    }

    @Test
    public void aCallAsksForThePhonePermission() {
        page(main.mainWebView).calltel("{\"phonecode\":\"02988776655\"}");
        host.answerPermissionRequest(false);
        host.await(() -> main.getString(R.string.call_permission_denied).equals(ShadowToast.getTextOfLatestToast()), 5);
        // host.external(action) gives null when no intent with that action was sent, so this
        // proves the denial placed no call.
        assertNull(host.external(Intent.ACTION_CALL));

        page(main.mainWebView).calltel("{\"phonecode\":\"02988776655\"}");
        host.answerPermissionRequest(true);
        host.await(() -> host.external(Intent.ACTION_CALL) != null, 5);
        // The number from the JSON becomes a tel: Uri unchanged.
        assertEquals("tel:02988776655", host.external(Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void aScanAsksForTheCamera() {
        page(main.mainWebView).scanQrcode("");
        host.answerPermissionRequest(false);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.camera_permission_denied_title), ((TextView) denied.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Closes the denial dialog before the second scan request is made.
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        page(main.mainWebView).scanQrcode("");
        host.answerPermissionRequest(true);
        // The scan screen becoming the top activity is the proof that the grant went through.
        host.await(() -> host.top() instanceof NewScanQRCodeActivity, 5);
    }
}
