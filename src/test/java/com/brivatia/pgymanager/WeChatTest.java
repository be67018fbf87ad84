/*
 * Robolectric tests of the app's WeChat login, binding and entry paths. Before each test a
 * StubServer is started and a login screen is opened with consent given. Most tests install
 * WeChatApp, tap the WeChat button and play WeChat's answer. They then follow the app through the
 * bind or register screens by typing into fields and awaiting the expected top activity. The
 * server's wechatBindings map, keyed by WeChat code with the account as value, is seeded to set up
 * each case and read to check the outcome.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.activity.WeChatBindAccoutActivity;
import com.brivatia.pgymanager.activity.WeChatBindMobileActivity;
import com.brivatia.pgymanager.activity.WeChatRegisterActivity;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.util.SPUtils;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.bridge.JsBridge;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * Shared helper used to start screens, wait on conditions, and read the top activity and the
     * history of started screens.
     */
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void openLogin() {
        // Started before openLoginAndConsent, so the stub is already up when the login screen
        // loads.
        server = StubServer.start();
        host.openLoginAndConsent();
    }

    private LoginActivity login() {
        // The cast holds only while the login screen is on top; after a successful login the top
        // is another activity.
        return (LoginActivity) host.top();
    }

    /** Taps the WeChat button with the agreement ticked and lets WeChat answer. */
    private void loginWithWeChat(int errCode, String code) {
        // Installed before the tap so the SDK finds WeChat; withoutWeChatTheCodesOwnMessageShows
        // skips this step to reach the not-installed message.
        WeChatApp.install(host.app);
        login().mAgreeCheckBox.setChecked(true);
        login().findViewById(R.id.ll_navigation_wechat).performClick();
        // The answer is delivered only after the tap, once the app has made its auth request;
        // errCode 0 carries a code, while -2 and -4 lead to the cancel and deny toasts.
        WeChatApp.answerLogin(host.app, errCode, code);
        host.settle();
    }

    /** On WeChatBindMobileActivity: the number, its SMS code, then bind. */
    private void bindMobile(String phone) {
        // Waits, with a limit of 5, until the app has moved on from WeChat's entry screen to the
        // bind screen for an unbound code.
        WeChatBindMobileActivity bind = (WeChatBindMobileActivity) host.await(() -> host.top() instanceof WeChatBindMobileActivity, 5);
        AppHost.type(bind, R.id.et_phone_input, phone);
        bind.findViewById(R.id.tv_getcode).performClick();
        // Sending the SMS waits on a captcha; passCaptcha completes it through the screen's
        // smsReceiver so the request reaches the server.
        AppHost.passCaptcha(bind.smsReceiver);
        // The server records the code it sent to each number in smsCodes; the test reads the code
        // back from there rather than fixing it in advance.
        host.await(() -> server.smsCodes.containsKey(phone), 5);
        AppHost.type(bind, R.id.et_verify_code_input, server.smsCodes.get(phone));
        bind.findViewById(R.id.btn_bind_mobile).performClick();
    }

    @Test
    public void weChatLoginWithABoundWeChatOpensTheMainPage() {
        // Seeding this binding makes the server treat code wx-demo as already tied to account
        // demo, so no bind screen appears.
        server.wechatBindings.put("wx-demo", "demo");
        loginWithWeChat(0, "wx-demo");
        host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        // The history holds activity simple names; this shows the login went through the SDK's
        // entry screen.
        assertTrue(host.history.contains("WXEntryActivity"));
    }

    @Test
    public void anUnboundWeChatBindsTheAccountOfTheNumberThenLogsIn() {
        loginWithWeChat(0, "wx-new-1");
        bindMobile("13800138000");
        host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        // The number belongs to account demo on the stub server, so the new WeChat is bound to
        // that existing account.
        assertEquals("demo", server.wechatBindings.get("wx-new-1"));
    }

    @Test
    public void aCodeAskedForWithoutANumberLeavesTheButtonToTapAgain() {
        // Starts the bind screen directly with a code extra, skipping login, and taps get-code
        // with the number field left empty.
        WeChatBindMobileActivity bind = (WeChatBindMobileActivity) host.start(
                new Intent(host.app, WeChatBindMobileActivity.class).putExtra("wechatCode", "wx-new-4"));
        bind.findViewById(R.id.tv_getcode).performClick();
        AppHost.passCaptcha(bind.smsReceiver);
        host.settle();
        assertEquals(bind.getString(R.string.scan_pls_input_mobile), ShadowToast.getTextOfLatestToast());
        // The button is still enabled, which shows no countdown was started for an empty number.
        assertTrue(bind.tvSendCode.isEnabled());
    }

    @Test
    public void anUnboundWeChatWithANewNumberRegistersThatNumber() {
        loginWithWeChat(0, "wx-new-2");
        bindMobile("13600001111");
        host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        // For a number with no account, the app registers it, and the binding's value is the
        // number itself.
        assertEquals("13600001111", server.wechatBindings.get("wx-new-2"));
    }

    @Test
    public void choosingAPasswordAfterAWeChatRegistrationLogsIn() {
        // Seeds the account that the register screen sets a password on; verifyTicketFor supplies
        // the ticket the server expects for this number.
        server.addAccount("13500001111", "", "13500001111");
        Intent intent = new Intent(host.app, WeChatRegisterActivity.class)
                .putExtra("mobile", "13500001111")
                .putExtra("verifycode", server.verifyTicketFor("13500001111"))
                .putExtra("wechatCode", "wx-new-3");
        Activity register = host.start(intent);
        // The register screen opens with a dialog that must be dismissed before its fields are
        // used.
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.type(register, R.id.et_pwd, "pass1234");
        // cb_register is ticked before btn_next; the check below expects the server to hold the
        // chosen password.
        register.findViewById(R.id.cb_register).performClick();
        register.findViewById(R.id.btn_next).performClick();
        host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        assertEquals("pass1234", server.accounts.get("13500001111").get("password"));
    }

    @Test
    public void cancellingOrDenyingInWeChatShowsWhy() {
        // Each call installs WeChat again and answers on the same login screen, and the toast is
        // read right after, so the second check sees only the second message.
        loginWithWeChat(-2, null);
        assertEquals(login().getString(R.string.error_wechat_cancel), ShadowToast.getTextOfLatestToast());
        loginWithWeChat(-4, null);
        assertEquals(login().getString(R.string.tost_wechat_auth_deny), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWeChatTheCodesOwnMessageShows() {
        login().mAgreeCheckBox.setChecked(true);
        login().findViewById(R.id.ll_navigation_wechat).performClick();
        // There is no install call, so WeChat is missing from the package manager and the app
        // shows its own string.
        assertEquals(login().getString(R.string.wechat_not_install), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openedFromWeChatTheAppKeepsThePageAndGoesToLogin() {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        // messageExt carries the page to open; the app keeps it in pendingJumpPage, and the last
        // screen it starts is the login.
        req.message.messageExt = "page=routers";
        WeChatApp.send(host.app, req);
        host.settle();
        assertEquals("page=routers", PgymanagerApplication.pendingJumpPage);
        assertEquals("LoginActivity", host.history.get(host.history.size() - 1));
    }

    /** Logged in with the password, the main page asks to bind WeChat through its bridge. */
    private MainWebViewActivity bindFromThePage(String code) {
        AppHost.type(login(), R.id.et_account, "demo");
        AppHost.type(login(), R.id.et_password, "demo1234");
        login().mAgreeCheckBox.setChecked(true);
        login().findViewById(R.id.btn_login).performClick();
        MainWebViewActivity main = (MainWebViewActivity) host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        // WeChat is installed only after the password login, so that login never involves the SDK.
        WeChatApp.install(host.app);
        // The page's bridge object as the app registered it; calling bindWechat plays the page's
        // request to bind.
        JsBridge page = (JsBridge) shadowOf(main.webView).getJavascriptInterface("messageHandlers");
        page.bindWechat("{\"account\":\"demo\"}");
        host.settle();
        WeChatApp.answerLogin(host.app, 0, code);
        // The app opens WeChatBindAccoutActivity for the code; typing the account's password and
        // tapping bind confirms it.
        WeChatBindAccoutActivity bind = (WeChatBindAccoutActivity) host.await(() -> host.top() instanceof WeChatBindAccoutActivity, 5);
        AppHost.type(bind, R.id.et_password_input, "demo1234");
        bind.findViewById(R.id.btn_bind_mobile).performClick();
        return main;
    }

    @Test
    public void bindingWeChatFromThePageReloadsIt() {
        // Removes any existing binding to demo so this bind meets no conflict; removeIf on
        // values() edits the map itself.
        server.wechatBindings.values().removeIf("demo"::equals);
        MainWebViewActivity main = bindFromThePage("wx-page-1");
        host.await(() -> host.top() == main, 5);
        assertEquals("demo", server.wechatBindings.get("wx-page-1"));
        // Exactly one reload after the return to the main page shows the page was refreshed after
        // binding.
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
    }

    @Test
    public void anAccountBoundToAnotherWeChatIsRebound() {
        server.wechatBindings.put("wx-old", "demo");
        MainWebViewActivity main = bindFromThePage("wx-page-2");
        // With demo already bound to wx-old, the app asks for confirmation in an AlertDialog; its
        // positive button rebinds.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> host.top() == main, 5);
        assertEquals("demo", server.wechatBindings.get("wx-page-2"));
        // The rebinding replaces the old entry rather than adding a second one.
        assertTrue(!server.wechatBindings.containsKey("wx-old"));
    }
}
