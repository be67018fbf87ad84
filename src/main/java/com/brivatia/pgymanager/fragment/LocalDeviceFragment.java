/*
 * Lists the devices on the local network, fetched from the server, with a search box that filters
 * the list and pull-to-refresh that reloads it. The first load, started from onCreateView, covers
 * the page with the loading image; a pull calls getData(false), which leaves that overlay alone
 * and relies on the swipe spinner. Each successful reply builds a new adapter and reapplies the
 * current search text, so a filter typed earlier survives reloads. Code 2006 logs the user out;
 * any other nonzero code shows the network error toast.
 */
package com.brivatia.pgymanager.fragment;

import app.util.DeviceUtil;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.adapter.DeviceListAdapter;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseFragment;
import com.brivatia.pgymanager.bean.Device;
import com.brivatia.pgymanager.util.JsonUtils;
import com.brivatia.pgymanager.util.UserAgentStringRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//本地设备界面
public class LocalDeviceFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Public static and filled lazily by getInstance, so all callers share one fragment.
     */
    public static LocalDeviceFragment instance;

    private EditText et_search_device;
    private ListView lv_local_device;

    private DeviceListAdapter adapter;

    private ArrayList<Device> devices;

    private SwipeRefreshLayout swipeRefreshLayout;

    public synchronized static LocalDeviceFragment getInstance() {
        if (instance == null) {
            instance = new LocalDeviceFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        setListener();
        getData(true);
        return view;
    }

    private void initView() {
        setContent(R.layout.fragment_localdevice);
        et_search_device = content.findViewById(R.id.et_search_device);
        lv_local_device = content.findViewById(R.id.lv_local_device);

        swipeRefreshLayout = content.findViewById(R.id.swipe_refresh_layout_localdevice);
        // This fragment is the listener, so a pull lands in onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ff0042"), Color.parseColor("#00b1ff"), Color.parseColor("#ffb600"));
        // The spinner's resting point is 92 dp, which DeviceUtil.dpToPx converts to pixels for the
        // screen's density; false means the indicator is not scaled.
        swipeRefreshLayout.setProgressViewEndTarget(false, DeviceUtil.dpToPx(92, context));
    }


    private void setListener() {
        //搜索
        et_search_device.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null until the first successful reply, so typing before then
                // filters nothing; the reply handler applies the box's text once data arrives.
                if (adapter != null) {
                    adapter.formatSearch(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //从服务器获取数据
    public void getData(final boolean showloading) {
        // onCreateView passes true and onRefresh passes false, so the overlay is not stacked on
        // top of the swipe spinner.
        if (showloading) {
            showLoading();
        }
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        devices = JsonUtils.parseDevice(data);
                        // No device on the LAN parses as null; the list then shows empty.
                        if (devices == null) {
                            devices = new ArrayList<>();
                        }
                        // A fresh adapter replaces the old one on every success, so its filter
                        // state is lost and is restored on the next line from the search box.
                        adapter = new DeviceListAdapter(context, devices);
                        lv_local_device.setAdapter(adapter);
                        adapter.formatSearch(et_search_device.getText().toString());
                    } else if (code == 2006) {
                        PgymanagerApplication.clearAuth();
                        PgymanagerApplication.clearTem_pgymgr_auth();
                        clearActivity();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleanup runs after the try block, so it also happens on malformed JSON; the
                // loading image is hidden only if this call showed it.
                if (showloading) {
                    stopLoading();
                }
                // Ends the swipe spinner whether the reply succeeded or not; on a first load it is
                // not refreshing, so this does nothing.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the old list stays on screen, with the same cleanup as a
                // reply.
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                if (showloading) {
                    stopLoading();
                }
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        UserAgentStringRequest mRequest = new UserAgentStringRequest(Request.Method.GET, "https://manager-api.example/device/", responseListener, errorListener, context);
        requestQueue.add(mRequest);
    }

    @Override
    public void onRefresh() {
        // Passes false because the swipe layout already shows its own spinner.
        getData(false);
    }
}
