/*
 * Shows the user's routers in a pull-to-refresh list loaded over HTTP with Volley, and keeps each
 * router's online flag current by polling a status endpoint on a timer. onCreateView builds the
 * views, wires the listeners, loads the list and starts the timer. Each list load replaces the
 * adapter and then requests status. The status response merges ONLINE/OFFLINE values into the
 * shared routerList by serial number and reformats the adapter. Tapping an online router requests
 * per-device credentials and opens SnMainActivity. Any of the three requests answering with code
 * 2006 stops polling, clears stored auth and opens LoginActivity.
 */
package com.brivatia.pgymanager.fragment;

import app.util.DeviceUtil;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.OrayMainActivity;
import com.brivatia.pgymanager.activity.SnMainActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.adapter.RouterListAdapter;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseFragment;
import com.brivatia.pgymanager.bean.Router;
import com.brivatia.pgymanager.util.JsonUtils;
import com.brivatia.pgymanager.util.UserAgentStringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so the pull gesture on swipeRefreshLayout calls
 * onRefresh, which reloads the list without the loading overlay.
 */
public class RouterListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView lv_routerlist;
    private LinearLayout ll_routerlist_empty;
    private LinearLayout ll_display_group = null;
    private EditText et_search = null;
    private ImageView iv_routerlist_plus = null;
    /**
     * Replaced wholesale by each successful list load. Status responses change the Router objects
     * in it in place, and the adapter built from this same list shows the change after format().
     */
    private ArrayList<Router> routerList = null;
    public PopupWindow pop;
    private TextView tv_display_type;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private RouterListAdapter adapter;
    /**
     * Timer and task are created together in initTimer and stopped together in cancelTimer. A
     * cancelled Timer cannot schedule again, so initTimer makes a new pair each time a view is
     * created.
     */
    private Timer timer;
    private TimerTask task;
    /**
     * The one shared fragment object handed out by getInstance, created on the first call.
     */
    public static RouterListFragment instance = null;

    /**
     * Synchronized so that callers on different threads get the same object and never build a
     * second one.
     */
    public static synchronized RouterListFragment getInstance() {
        if (instance == null) {
            instance = new RouterListFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // super.onCreateView supplies the root view. initView must run before setListener, because
        // the listeners are set on fields that initView fills. It must also run before
        // getRouterListInfo, which reads swipeRefreshLayout.
        View mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        setListener();
        getRouterListInfo(true);
        initTimer();
        return mView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Polls the online status of the routers every 10 seconds
    private void initTimer() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                getRouterStatus();
            }
        };
        // The first run comes after 10 seconds. The first status check comes instead from the list
        // load, and TimerTask.run executes on the Timer's own thread.
        timer.schedule(task, 10000, 10000);
    }

    /**
     * showloading is true for the first load, which shows the loading overlay, and false for
     * pull-to-refresh.
     */
    private void getRouterListInfo(final boolean showloading) {
        if (showloading) {
            showLoading();
        }

        // Hides the swipe spinner as soon as the request is built; the response handler repeats
        // this check.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        UserAgentStringRequest routerModelReq = new UserAgentStringRequest(Request.Method.GET, "https://manager.example/router/list",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Only 0 and 2006 are handled. Any other code changes nothing on
                            // screen, apart from the loading and spinner cleanup below.
                            int code = json.getInt("code");
                            if (code == 0) {
                                JSONArray data = json.getJSONArray("data");
                                // parseRouter may return null, which shows the empty-state layout
                                // instead of the list.
                                routerList = JsonUtils.parseRouter(data);

                                if (routerList != null) {
                                    lv_routerlist.setVisibility(View.VISIBLE);
                                    ll_routerlist_empty.setVisibility(View.INVISIBLE);
                                    // A new adapter for each load, so the status updates of the
                                    // new list show.
                                    adapter = new RouterListAdapter(context, routerList);
                                    lv_routerlist.setAdapter(adapter);
                                    adapter.format();
                                } else {
                                    lv_routerlist.setVisibility(View.INVISIBLE);
                                    ll_routerlist_empty.setVisibility(View.VISIBLE);
                                }

                                // Requests status at once so the new list gets its online flags
                                // without waiting for the next timer tick.
                                getRouterStatus();
                            } else if (code == 2006) {
                                cancelTimer();
                                PgymanagerApplication.clearAuth();
                                PgymanagerApplication.clearTem_pgymgr_auth();
                                clearActivity();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                                Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is only logged. The cleanup below
                            // sits outside the try, so the overlay is still stopped.
                            e.printStackTrace();
                        }

                        if (showloading) {
                            stopLoading();
                        }
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                // The overlay and spinner are cleared here only for loads that showed the overlay.
                if (showloading) {
                    stopLoading();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }, context);
        requestQueue.add(routerModelReq);

    }

    private void getRouterStatus() {

        UserAgentStringRequest routerStatusReq = new UserAgentStringRequest(Request.Method.GET, "https://manager.example/router/status",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int code = json.getInt("code");
                            if (code == 0) {
                                JSONObject data = json.getJSONObject("data");
                                HashMap<String, String> map = JsonUtils.parseOnlineStatus(data);
                                // Merges the statuses into routerList first, then lets the adapter
                                // redraw from the updated objects.
                                fixRouterListStatus(map);
                                // A status reply can arrive before any list load has created an
                                // adapter, so the redraw is skipped in that case.
                                if (adapter != null) {
                                    adapter.format();
                                }
                            } else if (code == 2006) {
                                cancelTimer();
                                PgymanagerApplication.clearAuth();
                                PgymanagerApplication.clearTem_pgymgr_auth();
                                clearActivity();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                                Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed poll shows a toast but leaves the timer running, so the next
                        // tick tries again.
                        Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                    }
                }, context);
        requestQueue.add(routerStatusReq);

    }

    /**
     * For each router, scans every key in the map. A matching key with "ONLINE" sets isonline
     * true, and one with "OFFLINE" sets it false. Any other value, or no matching key, keeps the
     * old flag. Example: map {A: ONLINE, B: OFFLINE} with routers A, B, C gives A true, B false,
     * and C unchanged. A null map or list does nothing.
     */
    private void fixRouterListStatus(HashMap<String, String> map) {
        if (map != null) {
            if (routerList != null) {
                for (Router router : routerList) {
                    for (String key : map.keySet()) {
                        if (router.sn.equals(key)) {
                            if ("ONLINE".equals(map.get(key))) {
                                router.isonline = true;
                            } else if ("OFFLINE".equals(map.get(key))) {
                                router.isonline = false;
                            }
                        }
                    }
                }
            }
        }
    }

    private void initView() {
        // setContent comes from BaseFragment; after it, content holds the inflated layout that the
        // lookups below search.
        setContent(R.layout.fragment_routerlist);
        lv_routerlist = content.findViewById(R.id.lv_routerlist);
        ll_routerlist_empty = content.findViewById(R.id.ll_routerlist_empty);
        ll_display_group = content.findViewById(R.id.ll_display_group);
        et_search = content.findViewById(R.id.et_search);
        iv_routerlist_plus = content.findViewById(R.id.iv_routerlist_plus);
        tv_display_type = content.findViewById(R.id.tv_display_type);
        swipeRefreshLayout = content.findViewById(R.id.swipe_refresh_layout_routerlist);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ff0042"),
                Color.parseColor("#00b1ff"), Color.parseColor("#ffb600"));
        // The spinner stops 92dp below the top.
        swipeRefreshLayout.setProgressViewEndTarget(false, DeviceUtil.dpToPx(92, context));
        // The popup is built here so that pop exists before the display-group click listener can
        // show it.
        initPopWindow();
    }

    private void setListener() {

        ll_display_group.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops the popup 40dp to the left of and 10dp above its usual place under the
                // anchor. It also asks the host activity to show its overlay, which the popup's
                // dismiss listener hides again. The cast requires the host to be an
                // OrayMainActivity.
                pop.showAsDropDown(ll_display_group, -DeviceUtil.dpToPx(40, context), -DeviceUtil.dpToPx(10, context));
                OrayMainActivity mActivity = (OrayMainActivity) getActivity();
                mActivity.showcheckRouterListView();

            }
        });

        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // Every keystroke filters again with the full current text, not just the
                    // changed characters.
                    adapter.formatSearch(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        iv_routerlist_plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Polling stops before the device-binding web page opens.
                cancelTimer();
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("intent_webview_url", "https://console.example/console/device/bind");
                startActivity(intent);
            }
        });

        lv_routerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's displayed list, which search and grouping change,
                // not routerList, so the row tapped is the router used.
                Router router = adapter.getDisplayrouterlist().get(position);
                // Offline routers only get a toast; no login request is sent.
                if (router.isonline) {
                    toLogin(router.sn);
                } else {
                    Toast.makeText(context, R.string.router_offline, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void toLogin(String sn) {

        // The router's serial number goes in the sn query parameter of the login request.
        String url = "https://manager.example/passport/login" + "?sn=" + sn;

        showLoading();
        UserAgentStringRequest tologinReq = new UserAgentStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                cancelTimer();
                                String AccessToken = data.getString("AccessToken");
                                String Secret = data.getString("Secret");
                                // Stores the credentials as one slash-joined string, e.g.
                                // AccessToken "t1" and Secret "s1" become "t1/s1".
                                PgymanagerApplication.setTem_pgymgr_auth(AccessToken + "/" + Secret);
                                Intent intent = new Intent(getActivity(), SnMainActivity.class);
                                // These extras tell SnMainActivity that it was opened from here
                                // and which fragment to show first.
                                intent.putExtra("intent_from_oray", true);
                                intent.putExtra("intent_to_fragment", "intent_to_router_mgr");
                                startActivity(intent);
                            } else if (code == 2006) {
                                cancelTimer();
                                PgymanagerApplication.clearAuth();
                                PgymanagerApplication.clearTem_pgymgr_auth();
                                clearActivity();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                                Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after success, 2006 and JSON failure alike, so the overlay never
                        // stays up after a response.
                        stopLoading();

                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                stopLoading();

            }
        }, context);
        requestQueue.add(tologinReq);

    }

    private void initPopWindow() {
        // Inflates the popup's three-option layout; each option sets the label, closes the popup
        // and changes the adapter's style.
        LinearLayout popLayout = (LinearLayout) View.inflate(context, R.layout.check_display_ll, null);
        TextView tv_routerlist_all = popLayout.findViewById(R.id.tv_routerlist_all);
        TextView tv_routerlist_grouped = popLayout.findViewById(R.id.tv_routerlist_grouped);
        TextView tv_routerlist_ungrouped = popLayout.findViewById(R.id.tv_routerlist_ungrouped);

        tv_routerlist_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_display_type.setText(R.string.all);
                pop.dismiss();
                if (adapter != null) {
                    // Style numbers used here are 0 for all, 1 for grouped and 2 for ungrouped,
                    // matching the label each option sets.
                    adapter.checkStyle(0);
                }
            }
        });
        tv_routerlist_grouped.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_display_type.setText(R.string.grouped);
                pop.dismiss();
                if (adapter != null) {
                    adapter.checkStyle(1);
                }
            }
        });
        tv_routerlist_ungrouped.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_display_type.setText(R.string.unGrouped);
                pop.dismiss();
                if (adapter != null) {
                    adapter.checkStyle(2);
                }
            }
        });

        pop = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        // Giving the popup a background drawable and making it outside-touchable lets a tap
        // outside close it. setFocusable lets it receive key events such as back.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the overlay shown when the popup opened; it runs however the popup is
                // dismissed.
                OrayMainActivity mActivity = (OrayMainActivity) getActivity();
                mActivity.hideUnClickableLayout();
            }
        });
        pop.setContentView(popLayout);
    }

    @Override
    public void onDestroy() {
        // Stops polling when the fragment itself ends as well as when its view goes.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Polling belongs to the view: onCreateView starts it again with the next view.
        cancelTimer();
        super.onDestroyView();
    }

    /**
     * Null checks cover calls made before initTimer has run. Calling it again after a cancel has
     * no further effect.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void onRefresh() {
        // Reloads without the overlay, since the swipe spinner already shows the gesture was
        // taken.
        getRouterListInfo(false);
    }
}
