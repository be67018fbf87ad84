/*
 * Robolectric tests of the main web page and the screens around it: web package download, unzip
 * and checks, the JavaScript bridge calls, back handling, push, scanning, file picking, PDF links,
 * token refresh and consent. Each test acts as the page by calling the JsBridge registered as
 * messageHandlers. It sees the app's answers in PageShadow's scripts list, which holds the
 * triggerClientEvent calls the app evaluated. A StubServer that advertises web package version 1
 * is started before each test. The tests that restart the app or check files rely on
 * WebPackageManager's static directories and flags, which stay set between calls within a test.
 */
package com.brivatia.pgymanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.application.AppHelper;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.activity.NewScanQRCodeActivity;
import com.brivatia.pgymanager.activity.OtherWebViewActivity;
import com.brivatia.pgymanager.activity.PrivacySettingActivity;
import com.brivatia.pgymanager.activity.TestWebviewActivity;
import com.brivatia.pgymanager.bean.WebPackageInfo;
import com.brivatia.pgymanager.util.SPUtils;
import com.umeng.message.MessageSharedPrefs;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import app.bridge.JsBridge;
import app.util.TokenManager;
import app.util.WebPackageManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main web page's jobs. The WebView runs no page here: the tests play the page by calling the
 * bridge object the app adds to it, and read the events the app sends back from its scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, PageShadow.ChooserShadow.class})
public class WebPageTest {
    // Shared helper used to open screens, advance the looper, restart the app, and read the top
    // activity and the intents sent to other apps.
    private final AppHost host = new AppHost();

    @Before
    public void startServer() {
        // Later tests call start() again and change fields on the server it gives back, such as
        // the advertised version.
        StubServer.start().webPackageVersion = 1;
    }

    static JsBridge page(WebView webView) {
        // Reads the object the app added to the WebView under messageHandlers; calling its methods
        // stands in for the page's script calls.
        return (JsBridge) shadowOf(webView).getJavascriptInterface("messageHandlers");
    }

    static List<String> events(WebView webView) {
        // PageShadow records, in order, every script the app evaluates; tests search it for
        // triggerClientEvent strings.
        return ((PageShadow) Shadow.extract(webView)).scripts;
    }

    private MainWebViewActivity installPackageAndRestart() {
        // Opening the main page starts the download; the package is first unpacked into
        // mobileZipDir.
        MainWebViewActivity main = host.openMainPage();
        host.await(() -> new File(WebPackageManager.mobileZipDir, "web.json").exists(), 10);
        // The package must not yet be in mobileDir, because it is moved there only when the main
        // page goes away.
        assertFalse("moved into place only when the main page goes", new File(WebPackageManager.mobileDir, "web.json").exists());
        host.restart();
        // The await requires a MainWebViewActivity other than the first one, so the old instance
        // is not taken for the new start.
        return (MainWebViewActivity) host.await(() -> host.top() instanceof MainWebViewActivity && host.top() != main, 10);
    }

    @Test
    public void anUnzippedPackageKeepsItsEmptyFoldersAndItsNamesInOtherScripts() throws IOException {
        // Builds a zip holding an entry for an empty folder and a file with a non-ASCII name, then
        // unzips it into the cache directory.
        File zip = new File(host.app.getCacheDir(), "web.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("fonts/"));
            out.putNextEntry(new java.util.zip.ZipEntry("帮助.html"));
            out.write("<p>help</p>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // The checks below expect the entries under a web folder in the target directory, with the
        // empty folder created as well.
        assertTrue(app.util.ZipUtils.unzipFile(zip, host.app.getCacheDir().getPath(), true));
        assertTrue(new File(host.app.getCacheDir(), "web/fonts").isDirectory());
        assertTrue(new File(host.app.getCacheDir(), "web/帮助.html").isFile());
    }

    @Test
    public void theWebPackageIsDownloadedAndTheNextStartLoadsItLocally() {
        MainWebViewActivity next = installPackageAndRestart();
        String local = "file:///" + WebPackageManager.mobileDir + "/index.html";
        // mainUrl is set before the load, and the await then covers the load that follows.
        assertEquals(local, next.mainUrl);
        host.await(() -> local.equals(shadowOf(next.mainWebView).getLastLoadedUrl()), 5);
    }

    @Test
    public void aNewerPackageOnTheServerIsFetchedAgainWhileTheRemotePageIsShown() {
        installPackageAndRestart();
        // Raising the advertised version to 2 makes the next start see a newer package than the
        // one installed.
        StubServer.start().webPackageVersion = 2;
        host.restart();
        // The start's version check and its ad request race; the check's answer marks the update.
        host.await(() -> WebPackageManager.pendingUpdate, 10);
        // While an update is pending, the index URL is the remote fallback rather than the local
        // copy.
        assertEquals(WebPackageManager.getFallbackUrl(), WebPackageManager.getWebIndexUrl(host.app));
        host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        host.await(() -> new File(WebPackageManager.mobileZipDir, "web.json").exists(), 10);
        host.restart();
        MainWebViewActivity next = (MainWebViewActivity) host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        assertTrue(next.mainUrl.startsWith("file:///"));
        // After the second restart, web.json in mobileDir holds the new package's version string.
        assertTrue(app.util.JsonFiles.readFileText(WebPackageManager.mobileDir + "/web.json").contains("1.0.2"));
    }

    @Test
    public void aPackageThatFailsItsChecksIsNotUsed() throws Exception {
        // Consent is marked as given before WebPackageManager is driven directly.
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, host.app);
        // A download whose MD5 is not the server's: deleted, and the page stays usable.
        File zip = new File(WebPackageManager.zipDir, "mobile.zip");
        zip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("not the package".getBytes());
        }
        WebPackageInfo info = new WebPackageInfo();
        // An MD5 different from that of the bytes written above, so the download check fails.
        info.setMd5("0123456789abcdef0123456789abcdef");
        WebPackageManager.packageInfo = info;
        // webReady starts false so that the check below shows onDownloadComplete sets it even when
        // the check fails.
        WebPackageManager.webReady = false;
        WebPackageManager.onDownloadComplete(host.app);
        assertFalse(zip.exists());
        assertFalse(WebPackageManager.isZipValid());
        assertTrue(WebPackageManager.webReady);
        // An index page without web.json: the remote page.
        new File(WebPackageManager.mobileDir).mkdirs();
        writeFile(new File(WebPackageManager.mobileDir, "index.html"), "<html></html>");
        // ZIP_SUCCESS marks the unpack as done, yet the remote URL is still chosen because
        // web.json is missing.
        SPUtils.putBoolean("ZIP_SUCCESS", true, host.app);
        assertEquals(WebPackageManager.getFallbackUrl(), WebPackageManager.getWebIndexUrl(host.app));
        // With web.json naming the index: the local page.
        writeFile(new File(WebPackageManager.mobileDir, "web.json"), "{\"version\":\"1.0.1\",\"model\":{\"index\":\"index.html\"}}");
        // A web.json whose model.index names index.html is enough for the local page to be chosen.
        assertTrue(WebPackageManager.getWebIndexUrl(host.app).startsWith("file:///"));
    }

    private static void writeFile(File file, String text) throws IOException {
        // Writes in the platform default charset; the texts here are ASCII, so the charset does
        // not change the bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void thePageOpensLinksInTheAppAndOutside() {
        MainWebViewActivity main = host.openMainPage();
        // jump opens the link in OtherWebViewActivity rather than in the main WebView.
        page(main.mainWebView).jump("{\"url\":\"https://m.sdwan.example/v2/help\"}");
        // settle's result is used as the screen now on top.
        OtherWebViewActivity other = (OtherWebViewActivity) host.settle();
        assertEquals("https://m.sdwan.example/v2/help", shadowOf(other.otherWebView).getLastLoadedUrl());
        // The page's title goes into the title bar.
        ((PageShadow) Shadow.extract(other.otherWebView)).getWebChromeClient().onReceivedTitle(other.otherWebView, "Help");
        host.settle();
        assertEquals("Help", ((TextView) other.findViewById(R.id.tv_title)).getText().toString());
        // openUrl hands the link to another app, so the last intent in host.external is an
        // ACTION_VIEW for it.
        page(other.otherWebView).openUrl("{\"url\":\"https://example.org/shop\"}");
        host.settle();
        Intent view = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/shop", view.getDataString());
        // closeWindow: the next back press closes the screen.
        page(other.otherWebView).closeWindow("");
        host.settle();
        // After closeWindow, the back press finishes OtherWebViewActivity instead of going back in
        // its WebView, so main is on top again.
        other.onBackPressed();
        assertEquals(main, host.settle());
    }

    @Test
    public void theLoginScreensForgottenPasswordLinkOpensItsPage() {
        LoginActivity login = host.openLoginAndConsent();
        login.findViewById(R.id.tv_forget_password).performClick();
        OtherWebViewActivity other = (OtherWebViewActivity) host.settle();
        // The forgotten-password link loads a fixed address in OtherWebViewActivity.
        assertEquals("https://url.example/qqqWdc", shadowOf(other.otherWebView).getLastLoadedUrl());
    }

    @Test
    public void thePagesConfirmIsAskedInADialogAndItsAnswerGoesBack() {
        MainWebViewActivity main = host.openMainPage();
        // A JsResult with a null receiver; its shadow records whether confirm or cancel was called
        // on it.
        JsResult result = new JsResult(null);
        WebChromeClient chrome = ((PageShadow) Shadow.extract(main.mainWebView)).getWebChromeClient();
        chrome.onJsConfirm(main.mainWebView, "", "Unbind the router?", result);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unbind the router?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels the JsResult, which tells the page its confirm was refused.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());
    }

    @Test
    public void aPasswordChangeOnThePageEndsTheSessionOnTheLoginScreen() {
        MainWebViewActivity main = host.openMainPage();
        page(main.mainWebView).pwdChange("");
        // Advances looper time by 1100 ms so that the delayed move to the login screen has run.
        host.run(Duration.ofMillis(1100));
        assertTrue(host.top() instanceof LoginActivity);
        // The page is told to clear its login, and the stored tokens are gone as well.
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"clearAuth\")"));
        assertFalse(TokenManager.getInstance().hasTokens());
    }

    @Test
    public void backOnTheMainPageAsksThePageThenExitsOnASecondPress() {
        MainWebViewActivity main = host.openMainPage();
        main.onBackPressed();
        // The first press is only forwarded to the page as a back event; the page decides what
        // happens next.
        assertEquals("triggerClientEvent(\"back\")", last(main.mainWebView));
        // The page answers: the next press within two seconds exits.
        page(main.mainWebView).closeApp("{\"enabled\":true}");
        host.settle();
        assertEquals(main.getString(R.string.press_back_again_exit), ShadowToast.getTextOfLatestToast());
        // exits runs the action and reports whether the app tried to leave.
        assertTrue(AppHost.exits(main::onBackPressed));
    }

    @Test
    public void theBackPressClosesPopupsBeforeAskingThePage() {
        MainWebViewActivity main = host.openMainPage();
        // orderinfo shows a popup over the page.
        page(main.mainWebView).orderinfo("{\"sn\":\"S1\",\"paymentid\":\"P1\"}");
        host.settle();
        assertTrue(main.isPopupShowing());
        int before = events(main.mainWebView).size();
        main.onBackPressed();
        assertFalse(main.isPopupShowing());
        // The script count is unchanged, so the press closed the popup without sending back to the
        // page.
        assertEquals(before, events(main.mainWebView).size());
        // A URL the page set as the back target is loaded, later presses wait two seconds again.
        page(main.mainWebView).back("{\"url\":\"https://m.sdwan.example/v2/find\"}");
        host.settle();
        main.onBackPressed();
        assertEquals("https://m.sdwan.example/v2/find", shadowOf(main.mainWebView).getLastLoadedUrl());
        // 2100 ms is longer than the two-second window, so the exit window the later closeApp
        // opens is the only one in play.
        host.run(Duration.ofMillis(2100));
        page(main.mainWebView).closeApp("{\"enabled\":true}");
        host.run(Duration.ofMillis(2100));
        // closeApp opened a new window, but after another 2100 ms it has closed, so this press
        // does not exit.
        assertFalse("the exit window has passed", AppHost.exits(main::onBackPressed));
    }

    private static String last(WebView webView) {
        List<String> scripts = events(webView);
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void theLoadedPageGetsTheLoginThePushPageAndTheDeviceToken() {
        // JUMP_PAGE holds the page a push asked for; the loaded page gets it as pushHandle, and
        // the preference is then cleared.
        SPUtils.putString("JUMP_PAGE", "router-list", host.app);
        MainWebViewActivity main = host.openMainPage();
        // The push SDK's part: the token it registered this device with.
        MessageSharedPrefs.getInstance(host.app).setDeviceToken("device-token-1");
        // pageLoaded is the page's signal that it can take events; the app answers with setAuth,
        // pushHandle and setDeviceToken.
        page(main.mainWebView).pageLoaded("");
        host.await(() -> "device-token-1".equals(PushAgent.getInstance(main).getRegistrationId()), 5);
        // Waits for at least three events because they arrive separately; containsAll then ignores
        // their order.
        host.await(() -> events(main.mainWebView).size() >= 3, 5);
        // setAuth carries the stored auth token as a one-element JSON array, built here the same
        // way for comparison.
        String login = new org.json.JSONArray().put(TokenManager.getInstance().getLocalAuthToken()).toString();
        assertTrue(events(main.mainWebView).containsAll(List.of("triggerClientEvent(\"setAuth\", " + login + ")",
                "triggerClientEvent(\"pushHandle\", [\"router-list\"])",
                "triggerClientEvent(\"setDeviceToken\", [\"device-token-1\"])")));
        assertEquals("", SPUtils.getString("JUMP_PAGE", "", main));
    }

    @Test
    public void logoutClearsThePagesLoginAndOpensTheLoginScreen() {
        MainWebViewActivity main = host.openMainPage();
        // logout clears the page's login, drops the tokens and opens the login screen.
        page(main.mainWebView).logout("");
        Activity login = host.settle();
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"clearAuth\")"));
        assertTrue(login instanceof LoginActivity);
        assertFalse(TokenManager.getInstance().hasTokens());
    }

    @Test
    public void aSessionTimeoutFromAnyPageReturnsToTheLoginScreen() {
        MainWebViewActivity main = host.openMainPage();
        // sesstimeout opens the login screen with intent_time_out set in its intent.
        page(main.mainWebView).sesstimeout("");
        Activity login = host.settle();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.getIntent().getBooleanExtra("intent_time_out", false));
        assertFalse(TokenManager.getInstance().hasTokens());
        // From a second page too, with its own message.
        host.openMainPage();
        // The new main page is read from top.
        MainWebViewActivity again = (MainWebViewActivity) host.top();
        page(again.mainWebView).jump("{\"url\":\"https://m.sdwan.example/v2/help\"}");
        OtherWebViewActivity other = (OtherWebViewActivity) host.settle();
        // loginTimeout from OtherWebViewActivity also returns to login, and shows the
        // session-timeout toast.
        page(other.otherWebView).loginTimeout("");
        assertTrue(host.settle() instanceof LoginActivity);
        assertEquals(other.getString(R.string.text_session_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneNumberOnThePageIsCalledAndThePrivacyRowsShowThePermissions() {
        // CALL_PHONE is granted before the call, while camera stays ungranted, so the two privacy
        // rows below differ.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        MainWebViewActivity main = host.openMainPage();
        page(main.mainWebView).calltel("{\"phonecode\":\"4000500500\"}");
        host.settle();
        Intent call = host.external.get(host.external.size() - 1);
        // The number from the page's JSON is turned into a tel: URI for the call intent.
        assertEquals("tel:4000500500", call.getDataString());
        page(main.mainWebView).privacyPolicy("");
        PrivacySettingActivity privacy = (PrivacySettingActivity) host.settle();
        assertEquals(privacy.getString(R.string.text_authorized), privacy.callPhoneStatus.getText().toString());
        assertEquals(privacy.getString(R.string.text_not_authorized), privacy.cameraStatus.getText().toString());
        // Tapping the camera row opens the system settings page for this app, addressed by a
        // package: URI.
        privacy.findViewById(R.id.iv_camera).performClick();
        host.settle();
        Intent settings = host.external.get(host.external.size() - 1);
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
    }

    /** The push SDK's part: the message of a tapped notification. */
    private static UMessage pushMessage(String page) throws Exception {
        // Builds a notification message whose extra.webparams carries the page that the app
        // forwards as pushHandle.
        UMessage message = new UMessage(new JSONObject().put("msg_id", "m1").put("display_type", "notification")
                .put("body", new JSONObject().put("after_open", "go_custom").put("title", "t").put("text", "x"))
                .put("extra", new JSONObject().put("webparams", page)));
        message.clickOrDismiss = true;
        return message;
    }

    @Test
    public void aPushClickReachesTheMainPage() throws Exception {
        MainWebViewActivity main = host.openMainPage();
        // Calls the click handler the app registered with the push agent directly, as the push SDK
        // would on a tap.
        PushAgent.getInstance(host.app).getNotificationClickHandler().handleMessage(host.app, pushMessage("message-1"));
        host.settle();
        assertEquals("triggerClientEvent(\"pushHandle\", [\"message-1\"])", last(main.mainWebView));
    }

    @Test
    public void aPushClickOverAnotherScreenOpensTheMainPageWithThePage() throws Exception {
        MainWebViewActivity main = host.openMainPage();
        // privacyPolicy puts PrivacySettingActivity on top, so the main page is covered when the
        // push arrives.
        page(main.mainWebView).privacyPolicy("");
        host.settle();
        PushAgent.getInstance(host.app).getNotificationClickHandler().handleMessage(host.app, pushMessage("message-2"));
        MainWebViewActivity opened = (MainWebViewActivity) host.settle();
        // The tap starts a new main page carrying JUMP_PAGE; that page sends pushHandle only after
        // its own pageLoaded.
        assertEquals("message-2", opened.getIntent().getStringExtra("JUMP_PAGE"));
        page(opened.mainWebView).pageLoaded("");
        host.settle();
        assertTrue(events(opened.mainWebView).contains("triggerClientEvent(\"pushHandle\", [\"message-2\"])"));
    }

    @Test
    public void aScannedDeviceCodeReachesThePageAsBindRouter() {
        MainWebViewActivity main = host.openMainPage();
        // scanCallback is static, so the scan result reaches the page without the scanner open;
        // the text is URL-encoded, so '=' becomes %3D, space becomes + and '&' becomes %26.
        NewScanQRCodeActivity.scanCallback.onScanResult("sn=1234 5678&x");
        assertEquals("triggerClientEvent(\"bindRouter\", [\"sn%3D1234+5678%26x\"])", last(main.mainWebView));
    }

    @Test
    public void aFileChosenForThePageIsHandedBackAndCancelHandsBackNull() {
        MainWebViewActivity main = host.openMainPage();
        // One slot for each chooser call; answered tells a null result apart from a callback that
        // was never made.
        Uri[][] chosen = new Uri[2][];
        boolean[] answered = new boolean[2];
        WebChromeClient chrome = ((PageShadow) Shadow.extract(main.mainWebView)).getWebChromeClient();
        chrome.onShowFileChooser(main.mainWebView, value -> { chosen[0] = value; answered[0] = true; }, chooser());
        host.settle();
        // The chooser starts the picker for a result, and receiveResult feeds the picked URI back
        // to it.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(answered[0]);
        assertEquals(file, chosen[0][0]);
        chrome.onShowFileChooser(main.mainWebView, value -> { chosen[1] = value; answered[1] = true; }, chooser());
        host.settle();
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancel with no data still calls the callback, handing it null rather than an array.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(answered[1]);
        assertNull(chosen[1]);
    }

    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        };
    }

    @Test
    public void aPdfLinkIsFetchedForThePdfViewAndTheWebViewComesBackWhenItCannotBeShown() {
        MainWebViewActivity main = host.openMainPage();
        String pdf = StubServer.BASE_URL + "/docs/guide.pdf";
        // Reads how many PDFs were served before this load, so the await can tell that this fetch
        // happened.
        int served = StubServer.start().pdfsServed.get();
        // A .pdf link is fetched for the PDF view instead of being loaded into the WebView.
        main.loadUrlOrPdf(main.mainWebView, pdf, main.pdfView);
        assertFalse("not loaded as a web page", pdf.equals(shadowOf(main.mainWebView).getLastLoadedUrl()));
        // pdfium's native library can't load on the JVM: PDFView reports a load error.
        host.await(() -> StubServer.start().pdfsServed.get() > served && !main.isPdfShowing()
                && main.mainWebView.getVisibility() == View.VISIBLE, 10);
        // Once the PDF view fails, it is hidden and the WebView is shown again.
        assertEquals(View.GONE, main.pdfView.getVisibility());
    }

    @Test
    public void aTokenThatRanOutIsRefreshedThenTheMainPageLoads() {
        SPUtils.putBoolean("REQUEST_POLICY_PERMISSION", true, host.app);
        // Runs the app's set-up that consent unlocks, since consent is already recorded above.
        AppHelper.checkPolicyAndInitAll(host.app);
        StubServer server = StubServer.start();
        // Tokens are issued with a 5-second access lifetime, then the server returns to 3600 for
        // the refresh, so the refreshed token differs from the stored one.
        server.accessTokenSeconds = 5;
        TokenManager.getInstance().parseAndSaveTokens(server.issueTokens("demo"));
        server.accessTokenSeconds = 3600;
        String old = TokenManager.getInstance().getAccessToken();
        Intent intent = new Intent(host.app, MainWebViewActivity.class).putExtra("MAIN_URL", WebPackageManager.getFallbackUrl());
        MainWebViewActivity main = (MainWebViewActivity) host.start(intent);
        // The page loads after the refresh, and the changed access token shows the refresh
        // happened.
        host.await(() -> WebPackageManager.getFallbackUrl().equals(shadowOf(main.mainWebView).getLastLoadedUrl()), 10);
        assertFalse(old.equals(TokenManager.getInstance().getAccessToken()));
    }

    @Test
    public void theMainPageAsksForConsentWhenItWasNotGiven() {
        // Signed in but without REQUEST_POLICY_PERMISSION, so the main page shows the consent
        // prompt first.
        TokenManager.getInstance().parseAndSaveTokens(StubServer.start().issueTokens("demo"));
        Intent intent = new Intent(host.app, MainWebViewActivity.class).putExtra("MAIN_URL", WebPackageManager.getFallbackUrl());
        MainWebViewActivity main = (MainWebViewActivity) host.start(intent);
        // 100 ms of looper time lets the delayed prompt appear.
        host.run(Duration.ofMillis(100));
        assertTrue(main.policyManager.isShowing());
        main.policyManager.getContentView().findViewById(R.id.agree).performClick();
        assertTrue(SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, main));
        // The permission explanation comes next; the page loads once it is read.
        main.policyDialog.getContentView().findViewById(R.id.policy_tip_ok).performClick();
        host.await(() -> WebPackageManager.getFallbackUrl().equals(shadowOf(main.mainWebView).getLastLoadedUrl()), 10);
    }

    @Test
    public void decliningConsentOnTheMainPageOffersToLeaveTheApp() {
        Intent intent = new Intent(host.app, MainWebViewActivity.class).putExtra("MAIN_URL", WebPackageManager.getFallbackUrl());
        MainWebViewActivity main = (MainWebViewActivity) host.start(intent);
        host.run(Duration.ofMillis(100));
        // Cancel on the consent prompt leads to an AlertDialog whose negative button leaves the
        // app.
        main.policyManager.getContentView().findViewById(R.id.cancel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.exits(() -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            host.settle();
        }));
        // Leaving does not record consent.
        assertFalse(SPUtils.getBoolean("REQUEST_POLICY_PERMISSION", false, main));
    }

    @Test
    public void theCaptchaTestPageLoadsWithTheBridge() {
        // TestWebviewActivity loads the captcha page as soon as it starts.
        TestWebviewActivity test = (TestWebviewActivity) host.start(new Intent(host.app, TestWebviewActivity.class));
        assertEquals("https://personal.vendor.example/AliyunCaptcha", shadowOf(test.webView).getLastLoadedUrl());
        page(test.webView).AliyunCaptchaFail("{}");
        test.btIclick.performClick();
        // After AliyunCaptchaFail, tapping the button reloads the WebView exactly once.
        assertEquals(1, shadowOf(test.webView).getReloadInvocations());
    }
}
