/*
 * Robolectric tests that drive OrayMainActivity and the screens it opens against a StubServer.
 * Before each test a fresh server starts, a new account is added and AppHost signs it in. After
 * each test every screen is closed. Loading is asynchronous, so tests poll with
 * host.await(condition, limit) instead of asserting at once.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.pgymanager.activity.AccountInfoActivity;
import com.brivatia.pgymanager.activity.FeedBackActivity;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MoreActivity;
import com.brivatia.pgymanager.activity.OrayMainActivity;
import com.brivatia.pgymanager.activity.SnMainActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.bean.Router;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.TokenManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account-mode router screens, started by an intent after a login as the older login did. */
@RunWith(RobolectricTestRunner.class)
public class AccountRoutersTest {
    /**
     * Static, so every test in the same run gets a new account name and phone number. The second
     * test uses "owner2" and "13700000002".
     */
    private static int accounts;
    private final AppHost host = new AppHost();
    private StubServer server;
    private String account;

    @Before
    public void login() {
        server = StubServer.start();
        // The counter is incremented before use, so the first account is "owner1".
        account = "owner" + (++accounts);
        server.addAccount(account, "owner1234", "1370000000" + accounts);
        host.signIn(account);
    }

    @After
    public void closeScreens() {
        host.closeAll();
    }

    private OrayMainActivity open() {
        return (OrayMainActivity) host.start(new Intent(host.app, OrayMainActivity.class));
    }

    /**
     * Looks up the view again on each poll because it may not exist yet. It waits for an adapter
     * with exactly count items.
     */
    private ListView shown(Activity activity, int list, int count) {
        host.await(() -> activity.findViewById(list) != null && ((ListView) activity.findViewById(list)).getAdapter() != null
                && ((ListView) activity.findViewById(list)).getAdapter().getCount() == count, 10);
        return activity.findViewById(list);
    }

    private void toast(int message) {
        // String.valueOf turns a missing toast into "null", so polling before any toast does not
        // throw.
        host.await(() -> host.app.getString(message).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10);
    }

    @Test
    public void theRouterListShowsTheRoutersWithTheirStatusAndTheSearchNarrowsIt() {
        server.addRouter(account, "RT0000000001", "Office", true);
        server.addRouter(account, "RT0000000002", "Home", false);
        server.addNetwork(account, "Branches", 0, "RT0000000001");
        OrayMainActivity main = open();
        main.findViewById(R.id.bnb_routerlist).performClick();
        ListView list = shown(main, R.id.lv_routerlist, 2);
        // The list is measured and laid out by hand in a 1000x2000 box until it has built two
        // child views.
        host.await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() == 2;
        }, 5);
        // "Ho" matches only "Home". Clearing the search brings both routers back before the taps.
        AppHost.type(main, R.id.et_search, "Ho");
        assertEquals(1, list.getAdapter().getCount());
        AppHost.type(main, R.id.et_search, "");

        // Status comes from router/status: the offline router is refused, the online one opens.
        int home = ((Router) list.getAdapter().getItem(0)).name.equals("Home") ? 0 : 1;
        // The tap must wait for the online router's status, or both routers would count as
        // offline.
        host.await(() -> ((Router) list.getAdapter().getItem(1 - home)).isonline, 10);
        shadowOf(list).performItemClick(home);
        toast(R.string.router_offline);
        shadowOf(list).performItemClick(1 - home);
        host.await(() -> host.top() instanceof SnMainActivity, 10);
        // Opening an online router stores an auth in PgymanagerApplication and marks the intent as
        // coming from this screen.
        assertNotNull(PgymanagerApplication.getTem_pgymgr_auth());
        assertTrue(host.top().getIntent().getBooleanExtra("intent_from_oray", false));
    }

    @Test
    public void anAccountWithoutRoutersSeesTheEmptyListAndCreatingANetworkOffersTheRouterTab() {
        OrayMainActivity main = open();
        // An account with no routers or networks shows the empty network view. Confirming creation
        // then shows the empty router list.
        host.await(() -> main.findViewById(R.id.ll_netgroup_empty) != null
                && main.findViewById(R.id.ll_netgroup_empty).getVisibility() == View.VISIBLE, 10);
        main.findViewById(R.id.ll_create_network).performClick();
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_confirm).performClick();
        host.await(() -> main.findViewById(R.id.ll_routerlist_empty) != null
                && main.findViewById(R.id.ll_routerlist_empty).getVisibility() == View.VISIBLE, 10);
    }

    @Test
    public void networkGroupsShowAndOpenTheirPage() {
        server.addRouter(account, "RT0000000003", "Shop", true);
        server.addNetwork(account, "Stores", 1, "RT0000000003");
        OrayMainActivity main = open();
        ListView list = shown(main, R.id.lv_netgroup, 1);
        shadowOf(list).performItemClick(0);
        Activity page = host.await(() -> host.top() instanceof WebViewActivity, 5);
        // The network's id is found by scanning server.networks for the name "Stores". The get()
        // fails the test if no network has that name.
        assertTrue(page.getIntent().getStringExtra("other_url").endsWith("networkid=" + server.networks.keySet().stream()
                .filter(id -> server.networks.get(id).get("name").equals("Stores")).findFirst().get()));
    }

    @Test
    public void theAccountPageShowsTheAccountAndLogsOutToTheLoginScreen() {
        OrayMainActivity main = open();
        main.findViewById(R.id.bnb_mine).performClick();
        host.await(() -> main.findViewById(R.id.tv_mine_account) != null, 5);
        assertEquals(account, ((TextView) main.findViewById(R.id.tv_mine_account)).getText().toString());
        main.findViewById(R.id.rl_my_account).performClick();
        AccountInfoActivity info = (AccountInfoActivity) host.await(() -> host.top() instanceof AccountInfoActivity, 5);
        info.findViewById(R.id.rl_logout).performClick();
        // Confirming logout must clear the access token and open the login screen with the logout
        // flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_confirm).performClick();
        host.await(() -> host.top() instanceof LoginActivity, 10);
        assertTrue(host.top().getIntent().getBooleanExtra("intent_logout", false));
        assertTrue(android.text.TextUtils.isEmpty(TokenManager.getInstance().getAccessToken()));
    }

    @Test
    public void anUpdateIsOfferedAndDownloadedOnlyWhenThereIsOne() {
        OrayMainActivity main = open();
        main.findViewById(R.id.bnb_mine).performClick();
        host.await(() -> main.findViewById(R.id.rl_check_update) != null, 5);
        main.findViewById(R.id.rl_check_update).performClick();
        // The stub's default version counts as current, so the first check offers nothing.
        toast(R.string.version_is_last);

        server.latestAppVersion = "9.0.0";
        try {
            // Closes the first screen so that reopening runs the version check against the raised
            // version. @After closes the screens again.
            closeScreens();
            // The storage permission is granted up front, so confirming leads straight to the
            // download.
            shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            OrayMainActivity again = open();
            again.findViewById(R.id.bnb_mine).performClick();
            // The new-version mark must appear before the check is tapped.
            host.await(() -> again.findViewById(R.id.iv_new) != null && again.findViewById(R.id.iv_new).getVisibility() == View.VISIBLE, 10);
            again.findViewById(R.id.rl_check_update).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_confirm).performClick();
            toast(R.string.downloading);
            android.app.DownloadManager downloads = host.app.getSystemService(android.app.DownloadManager.class);
            // Exactly one DownloadManager request is expected, and it points at the stub server's
            // file for the new version.
            assertEquals(1, shadowOf(downloads).getRequestCount());
            assertEquals(StubServer.BASE_URL + "/app/pgymanager-9.0.0.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        } finally {
            // Restored in finally, so a failed assertion still leaves the default version.
            server.latestAppVersion = "3.4.1";
        }
    }

    @Test
    public void feedbackIsCheckedAndSentFromTheMoreScreen() {
        OrayMainActivity main = open();
        main.findViewById(R.id.bnb_mine).performClick();
        host.await(() -> main.findViewById(R.id.rl_more) != null, 5);
        main.findViewById(R.id.rl_more).performClick();
        MoreActivity more = (MoreActivity) host.await(() -> host.top() instanceof MoreActivity, 5);
        more.findViewById(R.id.rl_feedback).performClick();
        FeedBackActivity feedback = (FeedBackActivity) host.await(() -> host.top() instanceof FeedBackActivity, 5);
        AppHost.type(feedback, R.id.et_feedback, "too shrt");
        AppHost.type(feedback, R.id.et_feedback, "short");
        feedback.findViewById(R.id.btn_commit).performClick();
        // The rejected text must produce the first feedback error toast before anything is sent.
        toast(R.string.feedback_error_1);
        AppHost.type(feedback, R.id.et_feedback, "The list is slow");
        AppHost.type(feedback, R.id.et_phonenumber, "13700000009");
        feedback.findViewById(R.id.btn_commit).performClick();
        toast(R.string.commit_success);
        // The stub server stores the text and the phone number joined by " / ", under the account.
        assertEquals("The list is slow / 13700000009", server.feedback.get(account).get(0));
    }

    @Test
    public void aSessionThatExpiresBeforeOpeningARouterReturnsToTheLoginScreen() {
        server.addRouter(account, "RT0000000004", "Depot", true);
        OrayMainActivity main = open();
        main.findViewById(R.id.bnb_routerlist).performClick();
        ListView list = shown(main, R.id.lv_routerlist, 1);
        host.await(() -> ((Router) list.getAdapter().getItem(0)).isonline, 10);
        // Swapped after the status arrives, so the list still shows the router as online and only
        // the tap's own request uses this token.
        TokenManager.getInstance().saveAccessToken("expired");
        shadowOf(list).performItemClick(0);
        // The tap's own answer leads there, well before the next status poll (10 s).
        host.await(() -> host.top() instanceof LoginActivity, 3);
        toast(R.string.login_time_out);
    }

    @Test
    public void backTwiceWithinASecondExits() {
        OrayMainActivity main = open();
        main.onBackPressed();
        toast(R.string.exit_tip);
        // The first back press only shows the exit hint. AppHost.exits runs the second press and
        // reports whether it closed the app.
        assertTrue(AppHost.exits(main::onBackPressed));
    }
}
