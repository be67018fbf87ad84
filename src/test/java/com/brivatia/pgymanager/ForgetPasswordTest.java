/*
 * Walks the three-screen password reset against StubServer. stepTwo enters the account on the
 * first screen and waits for the second; sendAndEnter asks for a code and types one in; stepThree
 * chains both to reach the third screen. The server's accounts and resetCodes maps let tests read
 * the code that was sent and check whether the password changed. Each helper starts from a new
 * first screen, so a test that reuses them must close the earlier screens first.
 */
package com.brivatia.pgymanager;

import android.content.Intent;
import android.widget.EditText;

import com.brivatia.pgymanager.activity.ForgetPwd1Activity;
import com.brivatia.pgymanager.activity.ForgetPwd2Activity;
import com.brivatia.pgymanager.activity.ForgetPwd3Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The native password reset: account, a code to the account's mobile, the new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void startServer() {
        // One account with a mobile number is registered before each test, so the flow has
        // somewhere to send a code.
        server = StubServer.start();
        server.addAccount("forgetful", "old-pass1", "13900139000");
    }

    private ForgetPwd2Activity stepTwo() {
        ForgetPwd1Activity one = (ForgetPwd1Activity) host.start(new Intent(host.app, ForgetPwd1Activity.class));
        AppHost.type(one, R.id.et_forgetpwd_account, "forgetful");
        one.findViewById(R.id.btn_forgetpwd1_confirm).performClick();
        return (ForgetPwd2Activity) host.await(() -> host.top() instanceof ForgetPwd2Activity, 5);
    }

    private void sendAndEnter(ForgetPwd2Activity two, String code) {
        two.findViewById(R.id.btn_send_code).performClick();
        // Waits for the sent-code toast before going on, so the server has recorded the code by
        // the time resetCodes is read.
        host.await(() -> two.getString(R.string.sms_code_sent).equals(ShadowToast.getTextOfLatestToast()), 5);
        // A null code means the one the server actually sent.
        AppHost.type(two, R.id.et_code, code == null ? server.resetCodes.get("forgetful") : code);
        two.findViewById(R.id.btn_forgetpwd2_next).performClick();
    }

    private ForgetPwd3Activity stepThree() {
        ForgetPwd2Activity two = stepTwo();
        // The mobile shows masked: the first three and last four digits stay and the middle four
        // become stars.
        assertEquals("139****9000", ((EditText) two.findViewById(R.id.et_user_mobile)).getText().toString());
        sendAndEnter(two, null);
        return (ForgetPwd3Activity) host.await(() -> host.top() instanceof ForgetPwd3Activity, 5);
    }

    private void setPassword(ForgetPwd3Activity three, String password) {
        AppHost.type(three, R.id.register_pwd_edit, password);
        AppHost.type(three, R.id.register_confirm_pwd_edit, password);
        three.findViewById(R.id.submit_btn).performClick();
    }

    @Test
    public void aCodeSentToTheMobileLetsTheUserSetANewPassword() {
        ForgetPwd3Activity three = stepThree();
        setPassword(three, "new-pass2");
        // First waits for the server to hold the new password, then for every screen to close.
        host.await(() -> "new-pass2".equals(server.accounts.get("forgetful").get("password")), 5);
        host.await(() -> host.top() == null, 5);
        assertEquals(three.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownAccountAWrongCodeAndABlockedAccountAreRefused() {
        ForgetPwd1Activity one = (ForgetPwd1Activity) host.start(new Intent(host.app, ForgetPwd1Activity.class));
        AppHost.type(one, R.id.et_forgetpwd_account, "nobody");
        one.findViewById(R.id.btn_forgetpwd1_confirm).performClick();
        // An account the server doesn't know gets the no-recovery-option toast.
        host.await(() -> one.getString(R.string.forget_no_recovery_option).equals(ShadowToast.getTextOfLatestToast()), 5);
        // Finished and settled so the next stepTwo starts with no screen left on top.
        one.finish();
        host.settle();

        ForgetPwd2Activity two = stepTwo();
        // Chooses a code that differs from the real one: 000000, or 111111 when the real code is
        // 000000.
        sendAndEnter(two, "000000".equals(server.resetCodes.get("forgetful")) ? "111111" : "000000");
        host.await(() -> two.getString(R.string.verify_code_wrong).equals(ShadowToast.getTextOfLatestToast()), 5);
        // A wrong code leaves the user on the second screen.
        assertTrue(host.top() == two);
        two.finish();
        host.settle();

        ForgetPwd3Activity three = stepThree();
        // A password equal to the account name is refused on the device: the toast is checked
        // straight after the click, without waiting.
        setPassword(three, "forgetful");
        assertEquals(three.getString(R.string.pwd_condition), ShadowToast.getTextOfLatestToast());
        // Blocked only after the third screen is reached, so the earlier steps still pass.
        server.accounts.get("forgetful").put("blocked", "true");
        setPassword(three, "new-pass3");
        host.await(() -> three.getString(R.string.error_black).equals(ShadowToast.getTextOfLatestToast()), 5);
        // The refused submit leaves the stored password unchanged.
        assertEquals("old-pass1", server.accounts.get("forgetful").get("password"));
    }
}
