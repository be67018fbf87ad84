/*
 * Drives payment and sharing from the main web page through its JS bridge, with a stub server
 * started before each test. Each flow opens the main page through AppHost and calls a bridge
 * method on page(...) with a JSON argument. It then settles the main looper, taps a view in the
 * pay popup or share panel, and answers as the external app would: WeChatApp.answerPay, or a
 * direct call to the share helper's listener. Outcomes are read from the latest toast and from
 * events(...), which are the scripts PageShadow recorded.
 */
package com.brivatia.pgymanager;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.brivatia.pgymanager.activity.MainWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.bridge.ActionCallback;
import app.util.AliPayUtil;
import com.brivatia.pgymanager.bean.AliPayResult;
import payment.AliPayResultParser;

import qq.QqPlatformId;
import share.Platforms;
import share.SharePlatform;
import stubserver.StubServer;

import static com.brivatia.pgymanager.WebPageTest.events;
import static com.brivatia.pgymanager.WebPageTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying and sharing from the main page, played through its bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class PayShareTest {
    // JUnit makes a new instance for each test, so each test gets its own host and its own record
    // of external intents.
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    // Builds the orderinfo JSON by concatenation, so sn and paymentId must contain no quotes. It
    // asserts that the pay popup is up so later clicks on popupView have a target.
    private MainWebViewActivity payFromThePage(String sn, String paymentId) {
        MainWebViewActivity main = host.openMainPage();
        page(main.mainWebView).orderinfo("{\"sn\":\"" + sn + "\",\"paymentid\":\"" + paymentId + "\"}");
        host.settle();
        assertTrue("the pay popup", main.isPopupShowing());
        return main;
    }

    @Test
    public void weChatPayPaidByWeChatTellsThePage() {
        WeChatApp.install(host.app);
        String sn = server.addOrder("vip-12");
        MainWebViewActivity main = payFromThePage(sn, "vip-12");
        main.popupView.findViewById(R.id.rl_pay_weixin).performClick();
        // Waits, with a limit of 5, for an intent aimed at the WeChat package. It uses the
        // component's package when a component is set and the intent's own package otherwise.
        host.await(() -> host.external.stream().anyMatch(i -> "com.tencent.mm".equals(i.getComponent() == null ? i.getPackage() : i.getComponent().getPackageName())), 5);
        // Answers with code 0 and a transaction id of "wx" plus the order sn. The test expects
        // this to give the success toast and a paycomplete event.
        WeChatApp.answerPay(host.app, 0, "wx" + sn);
        host.settle();
        assertEquals(main.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"paycomplete\")"));
    }

    @Test
    public void weChatPayFailuresShowTheirMessages() {
        // WeChat not installed.
        MainWebViewActivity main = payFromThePage(server.addOrder("vip-12"), "vip-12");
        // WeChat is not installed yet, so the refusal toast is checked right away without any
        // await.
        main.popupView.findViewById(R.id.rl_pay_weixin).performClick();
        assertEquals(main.getString(R.string.check_wx_support), ShadowToast.getTextOfLatestToast());
        // An order the server does not know.
        WeChatApp.install(host.app);
        // Setting paySn directly skips the page, so the next tap pays for an order the stub server
        // does not hold.
        main.paySn = "unknown";
        main.popupView.findViewById(R.id.rl_pay_weixin).performClick();
        host.await(() -> main.getString(R.string.weixin_no_installed).equals(ShadowToast.getTextOfLatestToast()), 5);
        // Cancelled in WeChat.
        main.paySn = server.addOrder("vip-12");
        // Counts external intents before the tap, so the wait below sees the new launch and not
        // the earlier one.
        int sent = host.external.size();
        main.popupView.findViewById(R.id.rl_pay_weixin).performClick();
        host.await(() -> host.external.size() > sent, 5);
        // Answers with code -2 and an empty id. The test expects the cancel toast and no
        // paycomplete event.
        WeChatApp.answerPay(host.app, -2, "");
        host.settle();
        assertEquals(main.getString(R.string.weixin_pay_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(events(main.mainWebView).contains("triggerClientEvent(\"paycomplete\")"));
    }

    @Test
    public void alipayFromThePageEndsUnpaid() {
        // The sn is empty, and the count check below expects the app to create exactly one server
        // order from the payment id.
        MainWebViewActivity main = payFromThePage("", "vip-12");
        int orders = server.orders.size();
        main.popupView.findViewById(R.id.rl_pay_alipay).performClick();
        // The served Alipay SDK can't pay here (no Alipay app, no Alipay server): it answers failed.
        host.await(() -> main.getString(R.string.weixin_pay_fail).equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals("the order was made from the payment id", orders + 1, server.orders.size());
        assertFalse(events(main.mainWebView).contains("triggerClientEvent(\"paycomplete\")"));
    }

    /** Alipay's answer, as the SDK returns it, read into paid or the code's errors. */
    @Test
    public void alipaysAnswersMapToPaidOrTheirErrors() {
        List<String> heard = new ArrayList<>();
        ActionCallback callback = new ActionCallback() {
            public void onSuccess() { heard.add("paid"); }
            public void onError(int code) { heard.add("error " + code); }
            public void onFinish() { }
        };
        // Each status is wrapped in a raw answer of the form key={value}, and null means an empty
        // raw answer. The parsed status goes straight to onPostExecute, which skips the task's
        // background step.
        for (String status : new String[]{"9000", "8000", "6001", "4000", null}) {
            String raw = status == null ? "" : "resultStatus={" + status + "};memo={};result={\"ok\":1}";
            AliPayResult result = new AliPayResult();
            result.setResult(new AliPayResultParser(raw).getResultStatus());
            result.setCallBack(callback);
            new AliPayUtil.AliPayTask().onPostExecute(result);
        }
        // There is one entry per status, in order: 9000 gives paid, 8000 gives error 4, 6001 gives
        // error 3, and both 4000 and the empty answer give error 5.
        assertEquals(List.of("paid", "error 4", "error 3", "error 5", "error 5"), heard);
        // An order the server does not know.
        heard.clear();
        // Querying an sn the server does not know reports error 2 through the same callback once
        // the server answers, hence the await.
        AliPayUtil.queryPay("unknown", "vip-12", host.openMainPage(), callback);
        host.await(() -> !heard.isEmpty(), 5);
        assertEquals(List.of("error 2"), heard);
    }

    private MainWebViewActivity shareFromThePage() {
        MainWebViewActivity main = host.openMainPage();
        page(main.mainWebView).share("{\"title\":\"PgyManager\",\"url\":\"https://m.sdwan.example/v2/share\"}");
        host.settle();
        assertTrue(main.isShareRunning());
        return main;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the app's install check for
        // it succeeds.
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void sharingToQqReportsTheSuccessToThePage() {
        install("com.tencent.mobileqq");
        MainWebViewActivity main = shareFromThePage();
        main.shareHelper.contentView.findViewById(R.id.share_qq).performClick();
        host.settle();
        // The last external intent is the share sent to QQ. Its text is the title and the URL
        // joined by one space.
        Intent send = host.external.get(host.external.size() - 1);
        assertEquals("com.tencent.mobileqq", send.getPackage());
        assertEquals("PgyManager https://m.sdwan.example/v2/share", send.getStringExtra(Intent.EXTRA_TEXT));
        // QQ's answer, at the listener the share SDK calls.
        main.shareHelper.onPlatformComplete(Platforms.getPlatform(QqPlatformId.NAME), SharePlatform.ACTION_SHARE, new HashMap<>());
        host.settle();
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"shareSuccess\")"));
        assertEquals(main.getString(R.string.share_succeeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledOrImpossibleShareIsReported() {
        MainWebViewActivity main = shareFromThePage();
        // QQ was never installed in this test, so the tap only shows qq_not_install.
        main.shareHelper.contentView.findViewById(R.id.share_qq).performClick();
        assertEquals(main.getString(R.string.qq_not_install), ShadowToast.getTextOfLatestToast());
        // Straight to WeChat, cancelled there.
        WeChatApp.install(host.app);
        page(main.mainWebView).shareWechat("{\"title\":\"PgyManager\",\"url\":\"https://m.sdwan.example/v2/share\"}");
        host.settle();
        assertEquals("com.tencent.mm", host.external.get(host.external.size() - 1).getPackage());
        // Calls the cancel listener by hand with the platform named "a". The page must get
        // sharecanceled and the user the cancel toast.
        main.shareHelper.onPlatformCancel(Platforms.getPlatform("a"), SharePlatform.ACTION_SHARE);
        host.settle();
        assertTrue(events(main.mainWebView).contains("triggerClientEvent(\"sharecanceled\")"));
        assertEquals(main.getString(R.string.share_canceled), ShadowToast.getTextOfLatestToast());
    }
}
