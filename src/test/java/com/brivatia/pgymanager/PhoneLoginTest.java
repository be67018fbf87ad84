/*
 * Plays login and registration through the login screen against a stub server that keeps the SMS
 * codes it sends and the accounts it holds. Before each test the login screen is opened with
 * consent given. Helpers switch to SMS mode, request a code (passing the captcha, then waiting
 * until the server holds a code for that number) and fill the registration form. Success means
 * MainWebViewActivity is on top and the account is saved in SPUtils, and failures are read from
 * the toast. One-tap login gives the shadow TelephonyManager a line number and clicks through the
 * SDK's dialog, which is found by its view layout.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.activity.RegisterActivity;
import com.brivatia.pgymanager.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.bridge.JsBridge;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void openLogin() {
        server = StubServer.start();
        host.openLoginAndConsent();
    }

    private LoginActivity login() {
        // Reads the top activity on every call, so callers always get the current screen. It
        // throws ClassCastException if another screen is on top.
        return (LoginActivity) host.top();
    }

    /** In SMS mode: get a code for the number and type it in. */
    private void requestSmsCode(String phone) {
        LoginActivity login = login();
        AppHost.type(login, R.id.et_phone_nunmber, phone);
        login.findViewById(R.id.tv_verify_code).performClick();
        host.settle();
        // The captcha dialog exists only after the tap has settled. The wait ends once the server
        // has stored a code for this exact number.
        AppHost.passCaptcha(login.captchaDialog);
        host.await(() -> server.smsCodes.containsKey(phone), 5);
    }

    private void switchToSmsMode() {
        // The device has no number of its own, so one-tap login fails and SMS mode follows.
        login().findViewById(R.id.sv_login_change).performClick();
        // The phone-number row becoming visible is the sign that SMS mode is showing.
        host.await(() -> login().findViewById(R.id.ll_phone).getVisibility() == View.VISIBLE, 5);
    }

    @Test
    public void smsLoginOpensTheMainPage() {
        switchToSmsMode();
        requestSmsCode("13800138000");
        AppHost.type(login(), R.id.et_code, server.smsCodes.get("13800138000"));
        login().mAgreeCheckBox.setChecked(true);
        login().findViewById(R.id.btn_login).performClick();
        Activity main = host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        assertEquals("13800138000", SPUtils.getString("account_usr", "", main));
    }

    @Test
    public void aWrongSmsCodeShowsTheServersError() {
        switchToSmsMode();
        requestSmsCode("13800138000");
        // Picks a code that surely differs from the real one: 111111 if the real code is 000000,
        // and 000000 otherwise.
        String wrong = server.smsCodes.get("13800138000").equals("000000") ? "111111" : "000000";
        AppHost.type(login(), R.id.et_code, wrong);
        login().mAgreeCheckBox.setChecked(true);
        login().findViewById(R.id.btn_login).performClick();
        host.await(() -> login().getString(R.string.login_code_wrong).equals(ShadowToast.getTextOfLatestToast()), 5);
    }

    @Test
    public void anInvalidPhoneNumberIsRefusedBeforeAnyRequest() {
        switchToSmsMode();
        AppHost.type(login(), R.id.et_phone_nunmber, "12345");
        login().findViewById(R.id.tv_verify_code).performClick();
        assertEquals(login().getString(R.string.toast_invalid_phone), ShadowToast.getTextOfLatestToast());
        // captchaDialog is still null, which shows that the number was refused before any captcha
        // or request.
        assertNull(login().captchaDialog);
    }

    private RegisterActivity openRegister() {
        login().findViewById(R.id.tv_register).performClick();
        // settle returns the top activity, here the register screen that the tap opened.
        RegisterActivity register = (RegisterActivity) host.settle();
        // The protocol dialog: agreeing ticks the box.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        return register;
    }

    private void fillRegistration(RegisterActivity register, String account, String phone) {
        AppHost.type(register, R.id.et_mobile, account);
        AppHost.type(register, R.id.et_password, "abc12345");
        // The phone number is typed into et_verification_code, and the received code later goes
        // into et_invitation_code.
        AppHost.type(register, R.id.et_verification_code, phone);
        register.findViewById(R.id.btn_send_code).performClick();
        AppHost.passCaptcha(register.smsCodeHelper);
        host.await(() -> server.smsCodes.containsKey(phone), 5);
        AppHost.type(register, R.id.et_invitation_code, server.smsCodes.get(phone));
        register.findViewById(R.id.btn_register).performClick();
    }

    @Test
    public void registeringLogsInWithTheNewAccount() {
        fillRegistration(openRegister(), "newuser1", "13900001111");
        Activity main = host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        // The server keeps the password as it was sent, so it is compared with the plain text
        // typed above.
        assertEquals("abc12345", server.accounts.get("newuser1").get("password"));
        assertEquals("newuser1", SPUtils.getString("account_usr", "", main));
    }

    @Test
    public void registeringATakenAccountShowsItIsTaken() {
        // The taken account has a different phone number, so only the account name clashes.
        server.addAccount("takenname", "xyz98765", "13900003333");
        RegisterActivity register = openRegister();
        fillRegistration(register, "takenname", "13900002222");
        host.await(() -> register.getString(R.string.text_sn_bind_has_regist).equals(ShadowToast.getTextOfLatestToast()), 5);
        assertTrue(host.top() instanceof RegisterActivity);
    }

    @Test
    public void aTapAtTheRightEdgeOfAFieldShowingNoClearIconKeepsItsText() {
        RegisterActivity register = (RegisterActivity) host.start(new Intent(host.app, RegisterActivity.class));
        com.brivatia.pgymanager.view.EditTextView account = register.findViewById(R.id.et_mobile);
        AppHost.type(register, R.id.et_mobile, "newuser");
        account.requestFocus();
        account.clearFocus();
        host.settle();
        // Sends an ACTION_UP 2 pixels in from the right edge and 2 from the top, after focus was
        // lost. The text must survive the tap.
        account.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, account.getWidth() - 2, 2, 0));
        assertEquals("newuser", account.getText().toString());
    }

    /** The one-tap SDK's login page (title, agreement box, login button, the app's layout). */
    private static ViewGroup loginPage() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The SDK page is recognised by shape: the content view's first child must be a
            // ViewGroup whose second child is a CheckBox. The first showing dialog that matches is
            // returned, or null if none does.
            View root = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            if (dialog.isShowing() && root instanceof ViewGroup && ((ViewGroup) root).getChildAt(1) instanceof CheckBox) {
                return (ViewGroup) root;
            }
        }
        return null;
    }

    @Test
    public void oneTapLoginWithTheDevicesNumberOpensTheMainPage() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With a line number set, one-tap login goes ahead instead of falling back to SMS mode.
        shadowOf(telephony).setLine1Number("13700001111");
        login().findViewById(R.id.sv_login_change).performClick();
        host.await(() -> loginPage() != null, 5);
        ViewGroup page = loginPage();
        ((CheckBox) page.getChildAt(1)).setChecked(true);
        ((Button) page.getChildAt(2)).performClick();
        host.await(() -> host.top() instanceof MainWebViewActivity, 10);
        assertEquals("13700001111", server.accounts.get("13700001111").get("mobile"));
        // The saved login_mode must be 2 after this path.
        assertEquals(2, SPUtils.getInt("login_mode", 0, host.app));
    }
}
