/*
 * Shows the user's network groups in a pull-to-refresh list and opens a chosen group, or the page
 * for creating one, in WebViewActivity. The group list is fetched by GET when the view is built,
 * again on every resume and on each swipe, and each successful response replaces netGroupList and
 * the adapter. Tapping the create row first fetches the router list. With at least one router it
 * opens the create page; otherwise a dialog offers to switch the bottom navigation to the router
 * list. Both requests treat code 0 as success and code 2006 as an expired login, which clears
 * stored auth and opens LoginActivity.
 */
package com.brivatia.pgymanager.fragment;

import app.util.DeviceUtil;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.OrayMainActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.adapter.NetGroupListAdapter;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseFragment;
import com.brivatia.pgymanager.bean.NetGroup;
import com.brivatia.pgymanager.bean.Router;
import com.brivatia.pgymanager.util.JsonUtils;
import com.brivatia.pgymanager.util.UserAgentStringRequest;
import com.brivatia.pgymanager.view.CustomDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络分组
 */
public class OrayNetGroupFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared object handed out by getInstance; nothing in this class clears it, so later callers
     * get the same fragment.
     */
    public static OrayNetGroupFragment instance;
    private ListView lv_netgroup;
    private LinearLayout ll_netgroup_empty, ll_create_network;
    private OrayMainActivity orayMainActivity;
    /**
     * Replaced wholesale by each successful list fetch; item clicks index into it by position, so
     * it must be the list the current adapter was built from.
     */
    private ArrayList<NetGroup> netGroupList;
    private NetGroupListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Built on the first empty router response and reused on later taps; cleared in onDestroy.
     */
    private CustomDialog customDialog;

    /**
     * Synchronized so two threads calling at once cannot each create a fragment; every later call
     * returns the first one.
     */
    public static synchronized OrayNetGroupFragment getInstance() {
        if (instance == null) {
            instance = new OrayNetGroupFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // initView must run before setListener and the fetch, because the listeners and the
        // response callbacks use the views it looks up.
        initView();
        setListener();
        // Only this first load shows the loading indicator; onResume starts a second fetch that
        // does not.
        getNetGroupListInfo(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, including returns from WebViewActivity.
        onRefresh();
    }

    private void initView() {
        // The cast ties this fragment to OrayMainActivity, whose bottomNavigatyion the create
        // dialog later switches.
        orayMainActivity = (OrayMainActivity) getActivity();
        setContent(R.layout.fragment_oraynetgroup);
        lv_netgroup = content.findViewById(R.id.lv_netgroup);
        ll_netgroup_empty = content.findViewById(R.id.ll_netgroup_empty);
        ll_create_network = content.findViewById(R.id.ll_create_network);
        swipeRefreshLayout = content.findViewById(R.id.swipe_refresh_layout_oraynetgroup);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ff0042"), Color.parseColor("#00b1ff"), Color.parseColor("#ffb600"));
        // Sets how far down the refresh spinner travels, with 92 passed through DeviceUtil.dpToPx.
        swipeRefreshLayout.setProgressViewEndTarget(false, DeviceUtil.dpToPx(92, context));
    }

    private void setListener() {
        ll_create_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a network depends on owning a router, so the click only starts the
                // router check.
                getRouterListInfo();
            }
        });
        lv_netgroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes straight into netGroupList, matching the row order of the
                // adapter built from that same list.
                NetGroup netgroup = netGroupList.get(position);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The group's networkid is appended as the query value so the page opens that one
                // group.
                intent.putExtra("intent_webview_url", "https://console.example/console/network/view?networkid=" + netgroup.networkid);
                startActivity(intent);
            }
        });
    }

    private void getRouterListInfo() {
        // Paired with the stopLoading call at the end of both callbacks below.
        showLoading();
        UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://manager.example/router/list", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        ArrayList<Router> routerList = JsonUtils.parseRouter(data);
                        // A null or an empty router list both lead to the dialog instead of the
                        // create page.
                        if (routerList != null && routerList.size() > 0) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("intent_webview_url", "https://console.example/console/network/modify");
                            startActivity(intent);
                        } else {
                            // Built once and reused, so repeated taps do not stack new dialogs or
                            // listeners.
                            if (customDialog == null) {
                                customDialog = new CustomDialog(context, R.string.dialog_create_network_msg, R.string.confirm, R.string.cancel);
                                customDialog.setOnConfirmButtonClickListener(new CustomDialog.OnConfirmButtonClickListener() {
                                    @Override
                                    public void OnConfirmButtonClick() {
                                        // Switching to the router list tab lets the user add a
                                        // router before trying again.
                                        orayMainActivity.bottomNavigatyion.check(R.id.bnb_routerlist);
                                        customDialog.dismiss();
                                    }
                                });
                            }
                            customDialog.show();
                        }
                    } else if (code == 2006) {
                        // Both stored auth values are cleared before LoginActivity starts, so the
                        // login screen begins without the expired session.
                        PgymanagerApplication.clearAuth();
                        PgymanagerApplication.clearTem_pgymgr_auth();
                        clearActivity();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.getnetgrouplisterror), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged, with no toast; stopLoading below still
                    // runs.
                    e.printStackTrace();
                }
                // Placed after the try so the indicator stops on success, on every error code and
                // on a parse failure.
                stopLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                stopLoading();
            }
        }, context);
        requestQueue.add(request);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * showloading is true only for the load started in onCreateView; resume and swipe pass false.
     * Each call queues a new request, and whichever response arrives last sets the list.
     */
    public void getNetGroupListInfo(final boolean showloading) {
        if (showloading) {
            showLoading();
        }
        UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://manager.example/network/list", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // A new list reference and a new adapter are set together, so clicks and
                        // rows stay in step.
                        netGroupList = JsonUtils.parseNetGroups(data);
                        if (netGroupList != null) {
                            lv_netgroup.setVisibility(View.VISIBLE);
                            ll_netgroup_empty.setVisibility(View.INVISIBLE);
                            adapter = new NetGroupListAdapter(context, netGroupList);
                            lv_netgroup.setAdapter(adapter);
                        } else {
                            // Only a null result from parseNetGroups shows the empty layout
                            // holding the create row; INVISIBLE keeps the hidden view's space.
                            lv_netgroup.setVisibility(View.INVISIBLE);
                            ll_netgroup_empty.setVisibility(View.VISIBLE);
                        }
                    } else if (code == 2006) {
                        PgymanagerApplication.clearAuth();
                        PgymanagerApplication.clearTem_pgymgr_auth();
                        clearActivity();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.getnetgrouplisterror, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Mirrors the guard at the top, so calls that never showed the indicator do not
                // stop it.
                if (showloading) {
                    stopLoading();
                }
                // Ends the swipe spinner whatever the outcome; the check skips calls, such as the
                // one from onResume, that did not start it.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures get the same cleanup as a finished response, so neither
                // indicator is left running.
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                if (showloading) {
                    stopLoading();
                }
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, context);
        requestQueue.add(request);
    }

    @Override
    public void onRefresh() {
        // Swipe and resume share this path and reload without the loading indicator.
        getNetGroupListInfo(false);
    }

    @Override
    public void onDestroy() {
        // The shared instance's next screen builds its own dialog.
        customDialog = null;
        super.onDestroy();
    }
}
