/*
 * Covers login and session start from the launcher against StubServer. Each test gets a new
 * AppHost, a running server and first_login set to false, so launching takes the later-start path.
 * Some tests store consent and run AppHelper.checkPolicyAndInitAll themselves, as at a start with
 * consent already on record, and save tokens from the server's issueTokens through TokenManager.
 * Tests then check the tokens, the stored account, toasts or what the server recorded.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.provider.Settings;
import android.widget.EditText;

import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.pgymanager.activity.AdActivity;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.application.AppHelper;
import com.brivatia.pgymanager.util.SPUtils;

import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.util.DeviceInfo;
import app.util.TokenManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppHost host = new AppHost();

    @Before
    public void startServer() {
        StubServer.start();
        // Set before any launch, so no test goes through the first-start path.
        SPUtils.putBoolean("first_login", false, host.app);
    }

    private LoginActivity openLogin() {
        host.launch();
        return (LoginActivity) host.await(() -> host.top() instanceof LoginActivity, 5);
    }

    private void typeAndLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Ticked each time, so only account and password differ between tests.
        login.mAgreeCheckBox.setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void acceptingThePolicyStoresItAndInitialisesTheSdks() {
        LoginActivity login = openLogin();
        // Before consent, the SDKs stay uninitialised even with the login screen open.
        assertFalse(AppHelper.isInitialized());
        login.policyDialog.getContentView().findViewById(R.id.agree).performClick();
        assertTrue(SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, login));
        assertTrue(AppHelper.isInitialized());
        assertNotNull("the HTTP client is configured", HttpRequestUtils.getConfig());
        assertFalse(login.policyDialog.isShowing());
    }

    @Test
    public void passwordLoginOpensTheMainPageWithTheIndexUrl() {
        LoginActivity login = host.openLoginAndConsent();
        typeAndLogin(login, "demo", "demo1234");
        Activity main = host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        // The main page gets its URL as the MAIN_URL extra of its intent.
        assertEquals("https://m.sdwan.example/v2/find", main.getIntent().getStringExtra("MAIN_URL"));
        assertTrue(TokenManager.getInstance().hasTokens());
        assertEquals("demo", SPUtils.getString("account_usr", "", main));
    }

    @Test
    public void theAcceptedPolicyUploadsThePushTokenWhenThePushServiceGivesIt() {
        host.openLoginAndConsent();
        // The device's and the push service's parts: an id, and the token for this device.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The registered callback is called directly, as the push service would call it with a new
        // token.
        PushAgent.getInstance(host.app).getRegisterCallback().onSuccess("device-token-1");
        // Waits until the server has recorded the token, keyed by the token with the device id as
        // value.
        host.await(() -> StubServer.start().pushTokens.containsKey("device-token-1"), 5);
        assertEquals(DeviceInfo.getDeviceId(), StubServer.start().pushTokens.get("device-token-1"));
    }

    /** A later start: consent was given before, so the new process initialises at once. */
    private void consentGivenBefore() {
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, host.app);
        AppHelper.checkPolicyAndInitAll(host.app);
    }

    @Test
    public void aSavedLoginGoesFromTheLauncherStraightToTheMainPage() {
        consentGivenBefore();
        TokenManager.getInstance().parseAndSaveTokens(StubServer.start().issueTokens("demo"));
        host.launch();
        host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        // history shows the path went through LoginActivity even though it did not stop there.
        assertTrue(host.history.contains("LoginActivity"));
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        LoginActivity login = openLogin();
        typeAndLogin(login, "demo", "not-the-password");
        host.await(() -> ShadowToast.getTextOfLatestToast() != null, 5);
        assertEquals(login.getString(R.string.login_error_password_wrong), ShadowToast.getTextOfLatestToast());
        // A refused login saves no tokens.
        assertFalse(TokenManager.getInstance().hasTokens());
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyRequest() {
        LoginActivity login = openLogin();
        typeAndLogin(login, "demo", "");
        assertEquals(login.getString(R.string.login_need_password), ShadowToast.getTextOfLatestToast());
        // A null mLoginDisposable means no login request was started.
        assertTrue(login.mLoginDisposable == null);
    }

    @Test
    public void aTokenTheServerRefusesEndsTheSessionOnTheLoginScreen() {
        consentGivenBefore();
        String tokens = StubServer.start().issueTokens("demo");
        // Tokens signed by another server: valid in form, refused here.
        TokenManager.getInstance().parseAndSaveTokens(tokens.replaceAll("\\.([A-Za-z0-9_-]+)\"", ".forged\""));
        host.launch();
        // Waits for any opened intent that carries intent_time_out as true, the mark of a session
        // ended on the login screen.
        host.await(() -> host.intents.stream().anyMatch(intent -> intent.getBooleanExtra("intent_time_out", false)), 10);
        assertFalse(TokenManager.getInstance().hasTokens());
    }

    @Test
    public void aTokenThatRanOutIsRefreshedAndTheRequestGoesThrough() {
        consentGivenBefore();
        StubServer server = StubServer.start();
        // Only the saved tokens get the short 5-second life; the lifetime is set back at once, so
        // tokens issued later last an hour.
        server.accessTokenSeconds = 5;
        TokenManager.getInstance().parseAndSaveTokens(server.issueTokens("demo"));
        server.accessTokenSeconds = 3600;
        String oldToken = TokenManager.getInstance().getAccessToken();
        // The launch opens AdActivity first; its ad info needs a request that goes through.
        AdActivity ad = (AdActivity) host.launch();
        host.await(() -> ad.currentAdInfo != null, 10);
        // Once the ad info has come in, the saved access token differs from the expired one, so it
        // was replaced.
        assertFalse(oldToken.equals(TokenManager.getInstance().getAccessToken()));
    }
}
