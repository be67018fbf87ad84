/*
 * Shows one router's name, IP address and picture, and a grid of nine function tiles built from
 * two parallel resource arrays. On every resume the info endpoint is queried. A tap on a tile
 * either opens a web page in WebViewActivity or, for the reboot, reset and bind/unbind tiles,
 * shows a confirmation dialog whose confirm button sends a GET request. A code of 2006 from the
 * info, reboot or status calls clears stored auth, closes activities and opens the login screen.
 * After a successful reboot a Timer polls the info endpoint every three seconds until the router
 * reports "online". The ownid field, written by the info and unbind responses, decides whether
 * tile 7 unbinds or switches to the network group tab.
 */
package com.brivatia.pgymanager.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.SnMainActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.adapter.RouterGridViewAdapter;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseFragment;
import com.brivatia.pgymanager.bean.RouterFun;
import com.brivatia.pgymanager.util.UserAgentStringRequest;
import com.brivatia.pgymanager.view.BigCustomDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be reached through getInstance, so one object is reused and its fields (ownid, dialogs,
 * timer) stay on it between view creations until onDestroy clears the dialogs and timer.
 */
public class RouterMgrFragment extends BaseFragment {

    /*****
	 * Instance variable
	 */
	private ArrayList<RouterFun> routerFuns;
	/**
	 * Wraps routerFuns directly, so edits to an item's funcStrRes only show after
	 * notifyDataSetChanged.
	 */
	private RouterGridViewAdapter adapter;
    /**
     * Set in initView from the host activity; tile 7 uses it to switch the bottom navigation.
     */
    private SnMainActivity snMainActivity;
    /**
     * Lazily filled by getInstance and left set for the life of the process.
     */
    public static RouterMgrFragment instance;
	private GridView gv_router_mgr;
	private ImageView iv_router;
	private TextView tv_router_name,tv_router_ip;
	/**
	 * Each dialog is built on its first tap and reused afterwards, so its confirm listener is
	 * registered once.
	 */
	private BigCustomDialog reboot_router_dialog,reset_router_dialog,unbind_oray_dialog;
	// Drawable 资源列表
	private int[] imgRes = {
			R.drawable.func_net_info,
			R.drawable.func_wifi_setting,
			R.drawable.func_local_net_setting,
			R.drawable.func_change_pwd,
			R.drawable.func_system_update,
			R.drawable.func_restart_router,
			R.drawable.func_reset,
			R.drawable.func_unbind,
			R.drawable.func_profunc
	};
	// 字符串资源列表
	private int[] strRes = {
			R.string.net_info,
			R.string.wifi_setting,
			R.string.local_net_setting,
			R.string.change_pwd,
			R.string.system_update,
			R.string.restart_router,
			R.string.reset,
			R.string.account_unbind,
			R.string.profunc
	};
	/** 自动获取路由器状态定时器 */
	private Timer timer;
	/**
	 * Replaced by a new task on each successful reboot; toGetStatus cancels it once the router is
	 * online.
	 */
	private TimerTask task_getstatus;
	/**
	 * Starts as Java null, which "null".equals treats as bound, so tile 7 offers unbind until the
	 * info response arrives; it keeps its earlier value if the response lacks "ownerid".
	 */
	private String ownid;
	/*****
	 * Static method
	 */
	public static synchronized RouterMgrFragment getInstance(){
		// Synchronized so that two callers racing here still share one fragment.
		if(instance == null){
			instance = new RouterMgrFragment();
		}
		return instance;
	}

    @Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// getFuncs must run before initView, which hands routerFuns to the adapter, and
		// setListener must follow initView because it needs gv_router_mgr.
		getFuncs();
		initView();
		setListener();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on each resume so name, IP and bind state reflect changes made in the web pages
		// or elsewhere.
		getRouterData();
	}

	private void getRouterData() {
		// Balanced by stopLoading in both callbacks; any response, even one with an unknown code
		// or bad JSON, reaches the stopLoading at the end.
		showLoading();
        UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET,
                "https://api.routermgr.example/router-mgr/info", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 0) {
                        JSONObject data = json.getJSONObject("data");
                        String name = data.getString("name");
                        String ip = data.getString("ip");
                        String pic = data.getString("pic");
                        try {
                            // Own try block so a missing "ownerid" only skips the bind state;
                            // name, IP and picture are still shown.
                            ownid = data.getString("ownerid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The text "null" is the marker for an unbound router. The unbind handler
                        // writes the same text, and the click handler for position 7 tests it.
                        // 未绑定时改为显示绑定账号
                        routerFuns.get(7).funcStrRes = "null".equals(ownid) ? R.string.account_bind : R.string.account_unbind;
                        adapter.notifyDataSetChanged();
                        // An empty name falls back to the "sn" field, e.g. name "" and sn "A1"
                        // shows "A1".
                        if(!"".equals(name) && name!=null ){
                        	tv_router_name.setText(name);
                        } else {
                            tv_router_name.setText(data.getString("sn"));
                        }
                        tv_router_ip.setText(ip);
                        // Picture loading errors are swallowed so they cannot stop the code below,
                        // which ends the loading state.
                        try {
                            Glide.with(context).load(pic).into(iv_router);
                        } catch (Exception e) {
                        }
                    }else if(code == 2006){
                    	// 清除登录信息
                        PgymanagerApplication.clearAuth();
                        PgymanagerApplication.clearTem_pgymgr_auth();
                        // 关闭mainActivity
                        clearActivity();
                        // 跳转login
                        Intent intent = new Intent(getActivity(),LoginActivity.class);
                        startActivity(intent);
                        // 登录过期提示
                        Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for codes other than 0 and 2006 and after a parse error, because the
                // catch falls through to here.
                stopLoading();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                stopLoading();
            }
        }, context);
        // Volley sends the request asynchronously and calls the listeners on the main thread.
        requestQueue.add(request);

	}

	private void initView() {
		setContent(R.layout.fragment_routermgr);
		// The views are looked up in content, which setContent has just filled with the layout.
		gv_router_mgr = content.findViewById(R.id.gv_router_mgr);
		tv_router_name = content.findViewById(R.id.tv_router_sn);
		tv_router_ip = content.findViewById(R.id.tv_router_ip);
		iv_router = content.findViewById(R.id.iv_router);
		adapter = new RouterGridViewAdapter(context, routerFuns);
		gv_router_mgr.setAdapter(adapter);
        // The host must be SnMainActivity or this cast throws ClassCastException.
        snMainActivity = (SnMainActivity) getActivity();
	}

	private void setListener() {
		gv_router_mgr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Shared by all taps on this listener object; each case overwrites them.
            Intent intent = null;
            UserAgentStringRequest request = null;
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order of imgRes and strRes: 0 to 4 and 8 open web pages, 5
				// reboots, 6 resets, 7 binds or unbinds.
				switch (position) {
				case 0://网络信息
					// WebViewActivity is handed the page address in the "intent_webview_url"
					// extra.
					intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("intent_webview_url", "https://box.routermgr.example/manage/network");
					startActivity(intent);
					break;
				case 1://WiFi设置
					intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("intent_webview_url", "https://box.routermgr.example/manage/wifi");
					startActivity(intent);
					break;
				case 2://本地网络
					intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("intent_webview_url", "https://box.routermgr.example/manage/lan");
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("intent_webview_url", "https://box.routermgr.example/manage/pwd");
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("intent_webview_url", "https://box.routermgr.example/manage/upgrade");
					startActivity(intent);
					break;
				case 5:
					if (reboot_router_dialog == null) {
						reboot_router_dialog = new BigCustomDialog(context, R.string.dialog_reboot_msg1, R.string.dialogreboot_msg2, R.string.reboot_rightnow, R.string.cancel);
						reboot_router_dialog.setOnConfirmButtonClickListener(new BigCustomDialog.OnConfirmButtonClickListener() {
							
							@Override
					        public void OnConfirmButtonClick() {
								// For reboot the loading state stays up after the request is
								// accepted and ends only when polling sees "online" or a call
								// fails.
								showLoading();
								request = new UserAgentStringRequest(Request.Method.GET, "https://api.routermgr.example/router-mgr/reboot",
							                new Response.Listener<String>() {
							                    @Override
							                    public void onResponse(String response) {
							                        try {
							                            int code = new JSONObject(response).getInt("code");
							                            if (code == 0) {

                                                            Toast.makeText(context, R.string.reboot_routering, Toast.LENGTH_SHORT).show();
                                                            // One Timer serves all reboots; each success
                                                            // schedules another task on it, and cancelTimer is
                                                            // what stops and clears it.
                                                            if (timer == null) {
                                                                timer = new Timer();
                                                            }
                                                            task_getstatus = new TimerTask() {
                                                                @Override
                                                                public void run() {
                                                                    // TimerTask.run executes on the Timer's background
                                                                    // thread; toGetStatus only builds and queues a
                                                                    // request, and its UI work happens in the Volley
                                                                    // callbacks.
                                                                    toGetStatus();
                                                                }
                                                            };
                                                            // First poll 3000 ms after the reboot is accepted,
                                                            // then every 3000 ms; if the fourth poll sees
                                                            // "online", loading ends about 12 s after
                                                            // acceptance.
                                                            timer.schedule(task_getstatus, 3000, 3000);
							                            } else if(code == 2006){
							                            	// 清除登录信息
							                                PgymanagerApplication.clearAuth();
							                                PgymanagerApplication.clearTem_pgymgr_auth();
							                                // 关闭mainActivity
							                                clearActivity();
							                                // 跳转login
							                                Intent intent = new Intent(getActivity(),LoginActivity.class);
							                                startActivity(intent);
							                                // 登录过期提示
							                                Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();;
							                            } else {
                                                            // Any other code shows the failure toast and ends
                                                            // loading since no polling will start.
                                                            Toast.makeText(context, R.string.reboot_router_fail, Toast.LENGTH_SHORT).show();
							                                stopLoading();
							                            }
							                        } catch (JSONException e) {
							                            e.printStackTrace();
							                            // A malformed response also ends the loading state,
							                            // as no polling was scheduled.
							                            stopLoading();
							                        }
							                    }
							                }, new Response.ErrorListener() {
							                    @Override
							                    public void onErrorResponse(VolleyError error) {
							                        Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
							                        stopLoading();
							                    }
							                }, context);
							        requestQueue.add(request);
							        // Dismissing does not cancel the queued request; its callbacks
							        // still run.
							        reboot_router_dialog.dismiss();
							    }
							});
					}
					reboot_router_dialog.show();
					break;
				case 6:
					if (reset_router_dialog == null) {
						reset_router_dialog = new BigCustomDialog(context, R.string.dialog_reset_msg1, R.string.dialog_reset_msg2, R.string.confirm, R.string.cancel);
						reset_router_dialog.setOnConfirmButtonClickListener(new BigCustomDialog.OnConfirmButtonClickListener() {
							
							@Override
					        public void OnConfirmButtonClick() {
								showLoading();
								request = new UserAgentStringRequest(Request.Method.GET, "https://api.routermgr.example/router-mgr/reset",
							                new Response.Listener<String>() {
							                    @Override
							                    public void onResponse(String response) {
							                        try {
							                            int code = new JSONObject(response).getInt("code");
							                            if (code == 0) {
							                            	// Reset has no 2006 branch, so every nonzero code
							                            	// shows the reset failure toast.
							                            	stopLoading();
                                                            Toast.makeText(context, R.string.reset_router_success, Toast.LENGTH_SHORT).show();
							                            	// This local shadows the field of the same name and
							                            	// is cast from the current host.
							                            	SnMainActivity snMainActivity = ((SnMainActivity)getActivity());
							                            	snMainActivity.finish();
                                                            Intent intent = new Intent(getActivity(), SnMainActivity.class);
                                                            // The host is finished and a fresh SnMainActivity
                                                            // starts with "intent_inited" set to false.
                                                            intent.putExtra("intent_inited", false);
                                                            startActivity(intent);
							                            }  else {
                                                            Toast.makeText(context, R.string.reset_router_fail, Toast.LENGTH_SHORT).show();
							                            }
							                        } catch (JSONException e) {
							                            e.printStackTrace();
							                        }
					                                // Runs after every response outcome, including parse
					                                // errors.
					                                stopLoading();
							                    }
							                }, new Response.ErrorListener() {
							                    @Override
							                    public void onErrorResponse(VolleyError error) {
							                        Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                                                    stopLoading();
							                    }
							                }, context);
							        requestQueue.add(request);
							        reset_router_dialog.dismiss();
							    }
							});
					}
					reset_router_dialog.show();
					break;
				case 7:
					// With ownid "null" the router is unbound, so the tap moves to the
					// bnb_netgroup tab instead of showing a dialog.
					if ("null".equals(ownid)) {
						snMainActivity.bottomNavigatyion.check(R.id.bnb_netgroup);
					} else {
						if (unbind_oray_dialog == null) {
							unbind_oray_dialog = new BigCustomDialog(context, R.string.unbind_oray_msg1, R.string.unbind_oray_msg2, R.string.confirm, R.string.cancel);
							unbind_oray_dialog.setOnConfirmButtonClickListener(new BigCustomDialog.OnConfirmButtonClickListener() {
								@Override
						        public void OnConfirmButtonClick() {
							        showLoading();
                                    request = new UserAgentStringRequest(Request.Method.GET,"https://api.routermgr.example/router-mgr/unbind",
								                new Response.Listener<String>() {
								                    @Override
								                    public void onResponse(String response) {
								                        try {
								                            int code = new JSONObject(response).getInt("code");
								                            if (code == 0) {
                                                                Toast.makeText(context, R.string.unbind_success, Toast.LENGTH_SHORT).show();
									                            // 解绑后改为显示绑定账号
									                            routerFuns.get(7).funcStrRes = R.string.account_bind;
									                            adapter.notifyDataSetChanged();
									                            ownid = "null";
								                            } else {
                                                                Toast.makeText(context, R.string.unbind_fail, Toast.LENGTH_SHORT).show();
								                            }
								                        } catch (JSONException e) {
								                            e.printStackTrace();
								                        }
						                                // Ends loading for success, failure codes and parse
						                                // errors alike.
						                                stopLoading();
								                    }
								                }, new Response.ErrorListener() {
								                    @Override
								                    public void onErrorResponse(VolleyError error) {
								                        Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
                                                        stopLoading();
								                    }
								                }, context);
								        requestQueue.add(request);
								        unbind_oray_dialog.dismiss();
								    }
								});
						}
						unbind_oray_dialog.show();
					}
					break;
				// Last tile, index 8, the final entry of both resource arrays.
				case 8:
					intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("intent_webview_url", "https://box.routermgr.example/manage/advanced");
					startActivity(intent);
					break;

				// Positions past 8 do nothing.
				default:
					break;
				}
			}
		});
	}

	/**
	 * 构建功能列表
	 */
	public void getFuncs(){
		// Rebuilt on every onCreateView, so tile 7 shows account_unbind until the info response
		// sets it; strRes must be at least as long as imgRes or the loop throws
		// ArrayIndexOutOfBoundsException.
		routerFuns = new ArrayList<RouterFun>();
		for (int i = 0; i < imgRes.length; i++) {
			routerFuns.add(new RouterFun(imgRes[i], strRes[i]));
		}
	}
	private void toGetStatus() {
        // Same endpoint as getRouterData, but only the "status" field is read.
        UserAgentStringRequest req = new UserAgentStringRequest(Request.Method.GET, "https://api.routermgr.example/router-mgr/info", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 0) {
                        JSONObject data = json.getJSONObject("data");
                        String status = data.getString("status");

                        // Any status other than "online" leaves the task scheduled, so the next
                        // poll tries again three seconds later.
                        if ("online".equals(status)) {
                            Toast.makeText(context, R.string.reboot_router_success, Toast.LENGTH_SHORT).show();
                            stopLoading();
                            // Cancels only this task; the Timer and its thread stay until
                            // cancelTimer runs.
                            task_getstatus.cancel();
                        }
                    } else if (code == 2006) {
                        // An expired login during polling leads to the login screen as in the
                        // other requests.
                        PgymanagerApplication.clearAuth();
                        PgymanagerApplication.clearTem_pgymgr_auth();
                        // 关闭mainActivity
                        clearActivity();
                        // 跳转login
                        Intent intent = new Intent(getActivity(),LoginActivity.class);
                        startActivity(intent);
                        // 登录过期提示
                        Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Each failed poll shows a toast, keeps the loading state and leaves polling
                // running.
                Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
            }
        }, context);
        requestQueue.add(req);
	}

	@Override
	public void onDestroy() {
		// Stops polling before the fragment is torn down, so no further status requests are queued
		// after destroy. The shared instance's next screen builds its own dialogs.
		cancelTimer();
		reboot_router_dialog = reset_router_dialog = unbind_oray_dialog = null;
		super.onDestroy();
	}

	private void cancelTimer() {
		// Both checks allow the call when no reboot was ever confirmed.
		if (timer != null) {
			// A cancelled Timer cannot accept new tasks: the next reboot makes a new one.
			timer.cancel();
			timer = null;
		}
		if (task_getstatus != null) {
			// The task is also cancelled so a stale reference cannot run if it was scheduled
			// elsewhere.
			task_getstatus.cancel();
		}
	}
}
