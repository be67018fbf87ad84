/*
 * Drives the router-mode screens against a stub server. Before each test, a new account with one
 * online router named Lab is added and signed in, and after each test all screens are closed.
 * openRouter goes from the account's router list to the router's SnMainActivity. Helpers then tap
 * grid functions by position, confirm the custom dialog, type into fields and wait for toasts.
 * Tests change the server's maps (router fields, networks, LAN devices) while screens are open,
 * then check that the app shows the change or wrote it back. Fragments are reached through static
 * getInstance(), so their state is shared between screens.
 */
package com.brivatia.pgymanager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.OrayMainActivity;
import com.brivatia.pgymanager.activity.SnMainActivity;
import com.brivatia.pgymanager.activity.SnMineActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.bean.Member;
import com.brivatia.pgymanager.fragment.SnNetGroupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The router-mode screens, opened from the account's router list with the temporary router auth. */
@RunWith(RobolectricTestRunner.class)
public class RouterModeTest {
    /**
     * Static, so it keeps counting across the instances JUnit creates, and each test gets its own
     * account, phone and sn.
     */
    private static int accounts;
    private final AppHost host = new AppHost();
    private StubServer server;
    private String account;
    private String sn;
    private Map<String, String> router;

    @Before
    public void login() {
        server = StubServer.start();
        // In the first test this gives admin1, phone 13600000001 and sn SN0000000011.
        account = "admin" + (++accounts);
        server.addAccount(account, "admin1234", "1360000000" + accounts);
        sn = "SN00000000" + (10 + accounts);
        // The router is added online, and its live map is kept so tests can change what the server
        // reports or read what the app wrote.
        router = server.addRouter(account, sn, "Lab", true);
        host.signIn(account);
    }

    @After
    public void closeScreens() {
        // Also called in the middle of a test, to start a second openRouter from a clean state.
        host.closeAll();
    }

    /** The router list's tap on the online router opens it on the router-management tab. */
    private SnMainActivity openRouter() {
        OrayMainActivity main = (OrayMainActivity) host.start(new Intent(host.app, OrayMainActivity.class));
        main.findViewById(R.id.bnb_routerlist).performClick();
        // Waits until the list has an adapter and its first router is online, so the tap below
        // hits a loaded, online entry.
        host.await(() -> main.findViewById(R.id.lv_routerlist) != null && ((ListView) main.findViewById(R.id.lv_routerlist)).getAdapter() != null
                && ((com.brivatia.pgymanager.bean.Router) ((ListView) main.findViewById(R.id.lv_routerlist)).getAdapter().getItem(0)).isonline, 10);
        ListView list = main.findViewById(R.id.lv_routerlist);
        shadowOf(list).performItemClick(0);
        SnMainActivity sn = (SnMainActivity) host.await(() -> host.top() instanceof SnMainActivity, 10);
        // The header showing the name Lab marks the router's data as loaded.
        host.await(() -> text(sn, R.id.tv_router_sn).equals("Lab"), 10);
        return sn;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view reads as empty text, so waits on it keep polling instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    private void toast(int message) {
        // String.valueOf turns a missing toast into "null", so the comparison never throws before
        // the first toast.
        host.await(() -> host.app.getString(message).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10);
    }

    private void confirm() {
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5);
        // Waits for a showing dialog and then taps its btn_custom_confirm. The latest dialog must
        // be the custom one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_confirm).performClick();
    }

    private boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private void inputInDialog(String text) {
        ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_input)).setText(text);
    }

    /** Position of a function in the router-management grid. */
    private void function(SnMainActivity main, int position) {
        android.widget.GridView view = main.findViewById(R.id.gv_router_mgr);
        // Passes the position both as the position and as the id of the item click, with no view.
        view.performItemClick(null, position, position);
    }

    @Test
    public void aFailedPullToRefreshOfTheCloudNetworkStopsItsSpinner() {
        server.addNetwork(account, "Offices", 0, sn);
        SnMainActivity main = openRouter();
        main.findViewById(R.id.bnb_netgroup).performClick();
        host.await(() -> text(main, R.id.tv_networkname).length() > 0, 10);
        // The router's answer fails from now on.
        server.routers.remove(sn);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout_snnetgroup);
        pull.setRefreshing(true);
        // Calls onRefresh on the shared fragment directly, as a pull would, with the spinner
        // already on. The failure must turn it off.
        SnNetGroupFragment.getInstance().onRefresh();
        toast(R.string.neterror);
        assertFalse(pull.isRefreshing());
    }

    /** The label of the bind entry (position 7) of the router-management grid. */
    private static int bindLabel(SnMainActivity main) {
        android.widget.GridView view = main.findViewById(R.id.gv_router_mgr);
        // Reads the label resource of grid entry 7 so it can be compared with the bind and unbind
        // strings.
        return ((com.brivatia.pgymanager.bean.RouterFun) view.getAdapter().getItem(7)).funcStrRes;
    }

    @Test
    public void theBindEntryFollowsTheOwnerTheServerReports() {
        SnMainActivity main = openRouter();
        // Clears the owner, then pauses and resumes the last opened screen so it reloads from the
        // server.
        router.put("owner", "");
        host.opened.get(host.opened.size() - 1).pause().resume();
        host.await(() -> bindLabel(main) == R.string.account_bind, 10);
        // Tapping the entry while it reads bind must switch to the cloud-network tab.
        function(main, 7);
        host.await(() -> SnNetGroupFragment.getInstance().isVisible(), 5);
        router.put("owner", account);
        host.opened.get(host.opened.size() - 1).pause().resume();
        host.await(() -> bindLabel(main) == R.string.account_unbind, 10);
    }

    @Test
    public void theCloudNetworkShowsItsMembersWithThisRouterFirstAndTheirStatus() {
        // A second, offline router named Branch is listed first in the network, yet this router
        // must be shown first and marked current.
        server.addRouter(account, sn + "B", "Branch", false);
        server.addNetwork(account, "Offices", 0, sn + "B", sn);
        SnMainActivity main = openRouter();
        main.findViewById(R.id.bnb_netgroup).performClick();
        host.await(() -> text(main, R.id.tv_networkname).equals("Offices"), 10);
        ListView members = main.findViewById(R.id.lv_memberlist);
        host.await(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2
                && ((Member) members.getAdapter().getItem(0)).isonline, 10);
        assertEquals(sn, ((Member) members.getAdapter().getItem(0)).sn);
        assertTrue(((Member) members.getAdapter().getItem(0)).iscurrent);
    }

    @Test
    public void aRouterUnboundFromTheAccountIsBoundAgainFromTheCloudNetworkTab() {
        SnMainActivity main = openRouter();
        // Entry 7 on an owned router unbinds it once the dialog is confirmed, and the owner is
        // then empty on the server.
        function(main, 7);
        confirm();
        toast(R.string.unbind_success);
        assertEquals("", router.get("owner"));
        main.findViewById(R.id.bnb_netgroup).performClick();
        com.brivatia.pgymanager.fragment.SnNetGroupFragment.getInstance().onRefresh();
        host.await(() -> shown(main, R.id.ll_account_unbind), 10);
        AppHost.type(main, R.id.et_account, account);
        main.findViewById(R.id.btn_bind).performClick();
        toast(R.string.bind_success);
        assertEquals(account, router.get("owner"));
    }

    @Test
    public void withoutANetworkGroupNetworkingLeadsBackToTheAccountsNetworks() {
        SnMainActivity main = openRouter();
        main.findViewById(R.id.bnb_netgroup).performClick();
        // The account has no network here, so the tab shows ll_novpn.
        host.await(() -> shown(main, R.id.ll_novpn), 10);
        main.findViewById(R.id.btn_togroupnet).performClick();
        confirm();
        host.await(() -> host.top() instanceof OrayMainActivity, 5);
        // Going back to the account's screens must clear the temporary router auth.
        assertNull(PgymanagerApplication.getTem_pgymgr_auth());
    }

    @Test
    public void theDevicesOnTheRoutersLanAreListedAndSearched() {
        SnMainActivity main = openRouter();
        main.findViewById(R.id.bnb_localdevice).performClick();
        host.await(() -> main.findViewById(R.id.lv_local_device) != null && ((ListView) main.findViewById(R.id.lv_local_device)).getAdapter() != null, 10);
        // No LAN devices have been added for this sn yet.
        assertEquals("an empty LAN", 0, ((ListView) main.findViewById(R.id.lv_local_device)).getAdapter().getCount());

        // Adds two devices keyed by MAC. The search "pho" must leave only the one whose hostname
        // is phone.
        server.lanDevices.put(sn, Map.of("02:00:00:00:00:0a", Map.of("hostname", "laptop", "ip", "192.168.1.20", "brand", "", "type", "0"),
                "02:00:00:00:00:0b", Map.of("hostname", "phone", "ip", "192.168.1.21", "brand", "", "type", "1")));
        com.brivatia.pgymanager.fragment.LocalDeviceFragment.getInstance().onRefresh();
        host.await(() -> main.findViewById(R.id.lv_local_device) != null && ((ListView) main.findViewById(R.id.lv_local_device)).getAdapter() != null
                && ((ListView) main.findViewById(R.id.lv_local_device)).getAdapter().getCount() == 2, 10);
        AppHost.type(main, R.id.et_search_device, "pho");
        assertEquals(1, ((ListView) main.findViewById(R.id.lv_local_device)).getAdapter().getCount());
    }

    @Test
    public void aRebootIsFollowedUntilTheRouterIsBackOnlineOnEachRoutersScreen() {
        SnMainActivity main = openRouter();
        // Entry 5 starts a reboot after the confirm, and the two toasts must appear in this order.
        function(main, 5);
        confirm();
        toast(R.string.reboot_routering);
        toast(R.string.reboot_router_success);
        // The management tab is one shared fragment: the next router's screen, after this one closed.
        main.onBackPressed();
        OrayMainActivity list = (OrayMainActivity) host.settle();
        // Clears toasts so the waits on the second screen cannot match toasts left from the first.
        ShadowToast.reset();
        shadowOf((ListView) list.findViewById(R.id.lv_routerlist)).performItemClick(0);
        SnMainActivity next = (SnMainActivity) host.await(() -> host.top() instanceof SnMainActivity, 10);
        host.await(() -> text(next, R.id.tv_router_sn).equals("Lab"), 10);
        function(next, 5);
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5);
        // The confirm dialog must be built on the new screen, not the closed one, even though the
        // management fragment is shared.
        assertSame(next, ((android.content.ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        confirm();
        toast(R.string.reboot_routering);
        toast(R.string.reboot_router_success);
    }

    @Test
    public void aResetRouterIsSetUpAgainWithTheCodeSentToThePhone() {
        SnMainActivity main = openRouter();
        // Entry 6 resets the router, after which a new SnMainActivity must open with the router
        // uninitialised.
        function(main, 6);
        confirm();
        SnMainActivity fresh = (SnMainActivity) host.await(() -> host.top() instanceof SnMainActivity && host.top() != main, 10);
        assertEquals("false", router.get("inited"));
        assertTrue(shown(fresh, R.id.ll_uninited));
        AppHost.type(fresh, R.id.et_phonenumber, "13600000099");
        fresh.findViewById(R.id.btn_getvcode).performClick();
        host.await(() -> server.smsCodes.containsKey("13600000099"), 10);
        AppHost.type(fresh, R.id.et_mgr_pwd, "admin-42");
        // The code with an x in front is wrong. The first commit fails the email check, the second
        // fails on the code, and the third succeeds.
        AppHost.type(fresh, R.id.et_get_vcode, "x" + server.smsCodes.get("13600000099"));
        AppHost.type(fresh, R.id.et_email, "admin@example");
        fresh.findViewById(R.id.btn_commit).performClick();
        toast(R.string.email_format_error);
        AppHost.type(fresh, R.id.et_email, "admin@example.com");
        fresh.findViewById(R.id.btn_commit).performClick();
        toast(R.string.init_fail);
        AppHost.type(fresh, R.id.et_get_vcode, server.smsCodes.get("13600000099"));
        fresh.findViewById(R.id.btn_commit).performClick();
        toast(R.string.init_success);
        assertEquals("true", router.get("inited"));
        assertEquals("admin-42", router.get("password"));
        assertTrue(shown(fresh, R.id.ll_inited));
    }

    /** The router model the app centre read from the router. */
    private static String modelType() {
        try {
            // Reads the fragment's private model_type field by reflection. A missing field becomes
            // an IllegalStateException.
            java.lang.reflect.Field field = com.brivatia.pgymanager.fragment.AppCenterFragment.class.getDeclaredField("model_type");
            field.setAccessible(true);
            return (String) field.get(com.brivatia.pgymanager.fragment.AppCenterFragment.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theAppCentreOpensItsAppsExceptOnTheX1() {
        SnMainActivity main = openRouter();
        main.findViewById(R.id.bnb_app_center).performClick();
        // Waits until the app centre has read the model as R300 before tapping.
        host.await(() -> main.findViewById(R.id.rl_peanuthull) != null && "R300".equals(modelType()), 10);
        main.findViewById(R.id.rl_peanuthull).performClick();
        host.await(() -> host.top() instanceof WebViewActivity, 5);
        main.onBackPressed();
        // Closes every screen so the X1 run starts again from the router list.
        closeScreens();

        // From now on the server reports the model as X1.
        router.put("model", "X1");
        SnMainActivity x1 = openRouter();
        x1.findViewById(R.id.bnb_app_center).performClick();
        host.await(() -> x1.findViewById(R.id.rl_sunlogin) != null && "X1".equals(modelType()), 10);
        x1.findViewById(R.id.rl_sunlogin).performClick();
        toast(R.string.x1_error_msg);
    }

    @Test
    public void theRoutersPageRenamesItAndLogsOut() {
        openRouter();
        SnMineActivity mine = (SnMineActivity) host.start(new Intent(host.app, SnMineActivity.class));
        host.await(() -> text(mine, R.id.tv_remark).equals("Lab") && text(mine, R.id.tv_sn).equals(sn), 10);
        mine.findViewById(R.id.rl_remarks).performClick();
        // A single space must be refused as an empty remark.
        inputInDialog(" ");
        confirm();
        toast(R.string.remarks_empty);
        mine.findViewById(R.id.rl_remarks).performClick();
        inputInDialog("Lab 2");
        confirm();
        toast(R.string.modify_success);
        assertEquals("Lab 2", router.get("name"));

        mine.findViewById(R.id.btn_logout).performClick();
        confirm();
        host.await(() -> host.top() instanceof LoginActivity, 10);
        // Logging out returns to the login screen and clears the temporary router auth.
        assertNull(PgymanagerApplication.getTem_pgymgr_auth());
    }
}
