/*
 * Shows a cloud network screen whose panels are picked by the state a server returns. On creation
 * it finds its views, attaches click handlers and requests that state. The reply shows either an
 * account bind form, an invite panel, or the network name, speeds and member list. When the list
 * is shown, a second request marks which members are online, then sorts and rebinds the list.
 * Pull-to-refresh repeats the first request without the loading overlay, and a 2006 code from any
 * request clears stored auth and opens the login screen.
 */
package com.brivatia.pgymanager.fragment;

import app.util.DeviceUtil;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.OrayMainActivity;
import com.brivatia.pgymanager.activity.WebViewActivity;
import com.brivatia.pgymanager.adapter.MemberListAdapter;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseFragment;
import com.brivatia.pgymanager.bean.Member;
import com.brivatia.pgymanager.util.Constant;
import com.brivatia.pgymanager.util.JsonUtils;
import com.brivatia.pgymanager.util.UIUtils;
import com.brivatia.pgymanager.util.UserAgentStringRequest;
import com.brivatia.pgymanager.view.BigCustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SnNetGroupFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


	private LinearLayout ll_account_unbind;
	private EditText et_account;
	private Button btn_bind;
	private LinearLayout ll_toregist;
	private LinearLayout ll_novpn;
	private LinearLayout ll_has_vpn;
	private Button btn_togroupnet;
	private ListView lv_memberlist;
	private TextView tv_networkname;

	/**
	 * Set by getData when a network exists and replaced by getStatus with a sorted list; item
	 * clicks index it by list position, so it must hold the same order as the adapter bound to
	 * lv_memberlist.
	 */
	private ArrayList<Member> members;
	private TextView tv_up_speed;
	private TextView tv_up_speed_unit;
	private TextView tv_down_speed;
	private TextView tv_down_speed_unit;
	private RelativeLayout rl_network_setting;
	private MemberListAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Built on the first tap of btn_togroupnet and reused on later taps until its confirm handler
	 * sets it back to null, so each dialog gets its confirm listener once.
	 */
	public BigCustomDialog customDialog;

	/**
	 * Holds the one fragment that getInstance hands out; this class only ever assigns it there, so
	 * its fields outlive a single screen.
	 */
	public static SnNetGroupFragment instance;

	/**
	 * Creates the fragment on the first call and returns that same object afterwards; the class
	 * lock stops two threads from each creating one.
	 */
	public static synchronized SnNetGroupFragment getInstance() {
		if (instance == null) {
			instance = new SnNetGroupFragment();
		}
		return instance;
	}

	/**
	 * initView must run before setListener, because the listeners attach to views that initView
	 * looks up; getData(true) then shows the overlay for the first load.
	 */
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initView();
		setListener();
		getData(true);
		initTimer();
		return view;
	}

	private void initTimer() {
	}

	private void initView() {
		// The content view is set first, since every lookup below searches inside content.
		setContent(R.layout.fragment_snnetgroup);

		ll_account_unbind = content.findViewById(R.id.ll_account_unbind);
		et_account = content.findViewById(R.id.et_account);
		btn_bind = content.findViewById(R.id.btn_bind);
		ll_toregist = content.findViewById(R.id.ll_toregist);
		ll_novpn = content.findViewById(R.id.ll_novpn);
		ll_has_vpn = content.findViewById(R.id.ll_has_vpn);
		btn_togroupnet = content.findViewById(R.id.btn_togroupnet);
		lv_memberlist = content.findViewById(R.id.lv_memberlist);
		tv_networkname = content.findViewById(R.id.tv_networkname);
		tv_up_speed = content.findViewById(R.id.tv_up_speed);
		tv_up_speed_unit = content.findViewById(R.id.tv_up_speed_unit);
		tv_down_speed = content.findViewById(R.id.tv_down_speed);
		tv_down_speed_unit = content.findViewById(R.id.tv_down_speed_unit);
		rl_network_setting = content.findViewById(R.id.rl_network_setting);

		swipeRefreshLayout = content.findViewById(R.id.swipe_refresh_layout_snnetgroup);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ff0042"), Color.parseColor("#00b1ff"), Color.parseColor("#ffb600"));
		// The spinner stops 92 dp down, converted to pixels for the screen density by DeviceUtil.
		swipeRefreshLayout.setProgressViewEndTarget(false, DeviceUtil.dpToPx(92, context));

	}

	private void setListener() {
		btn_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindOrayAccount();
			}
		});

		ll_toregist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("intent_webview_url", "https://login.vendor.example/register/");
				startActivity(intent);
			}
		});

		btn_togroupnet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With temporary auth present, confirming opens OrayMainActivity on its network
				// fragment and clears that auth so it is used once; without it, clearActivity runs
				// and login opens with intent_to_group set. Either way the dialog is dismissed and
				// dropped.
				if (customDialog == null) {
					customDialog = new BigCustomDialog(context, R.string.dialog_tologin_msg1, R.string.dialog_tologin_msg2, R.string.confirm, R.string.cancel);
					customDialog.setOnConfirmButtonClickListener(new BigCustomDialog.OnConfirmButtonClickListener() {
						@Override
						public void OnConfirmButtonClick() {
							if (PgymanagerApplication.getTem_pgymgr_auth() != null) {
								Intent intent = new Intent(getActivity(), OrayMainActivity.class);
								intent.putExtra(Constant.INTENT_TO_FRAGMENT, Constant.INTENT_TO_ORAY_NETWORK);
								startActivity(intent);
								PgymanagerApplication.clearTem_pgymgr_auth();

							} else {
								clearActivity();
								Intent intent = new Intent(context, LoginActivity.class);
								intent.putExtra("intent_to_group", true);
								startActivity(intent);
							}
							customDialog.dismiss();
							customDialog = null;

						}
					});
				}
				customDialog.show();
			}
		});
		rl_network_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("intent_webview_url", "https://box.vendor.example/network/setting");
				startActivity(intent);
			}
		});

		lv_memberlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Member member = members.get(position);
				// Members with devicetype 1 open nothing; any other type opens the device list
				// page, with the member's sn in the query.
				if (member.devicetype != 1) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("intent_webview_url", "https://box.vendor.example/network/devices-list?sn=" + member.sn);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * The typed account is URI-encoded into the query, so "a b" is sent as "a%20b" and a stray &
	 * cannot split the query. Code 0 shows success, 2006 clears both auth stores and opens login,
	 * and any other code shows failure.
	 */
	private void bindOrayAccount() {
		String orayaccount = et_account.getText().toString();
		showLoading();

		UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://mgr.vendor.example/router-mgr/bind?account=" + Uri.encode(orayaccount), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						Toast.makeText(context, R.string.bind_success, Toast.LENGTH_SHORT).show();
					} else if (code == 2006) {
						PgymanagerApplication.clearAuth();
						PgymanagerApplication.clearTem_pgymgr_auth();
						clearActivity();
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						startActivity(intent);
						Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(context, R.string.bind_fail, Toast.LENGTH_SHORT).show();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Placed after the try so a reply that is not valid JSON still hides the overlay.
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

	}

	/**
	 * With showloading true (first load), the overlay is shown and any swipe spinner is cancelled,
	 * so only one indicator is visible; with false (pull-to-refresh), the swipe spinner is left as
	 * the only indicator.
	 */
	private void getData(final boolean showloading) {
		if (showloading) {
			showLoading();

			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}


		UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://mgr.vendor.example/cloud-network/", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						String status = data.getString("status");
						// Status strings are matched exactly; an unknown status changes no panel.
						// INVISIBLE keeps each hidden panel's layout space.
						if ("unbinded".equals(status)) {//去绑定
							ll_account_unbind.setVisibility(View.VISIBLE);
							ll_novpn.setVisibility(View.INVISIBLE);
							ll_has_vpn.setVisibility(View.INVISIBLE);

						} else if ("no cloudvpn".equals(status)) {//去邀请
							ll_account_unbind.setVisibility(View.INVISIBLE);
							ll_novpn.setVisibility(View.VISIBLE);
							ll_has_vpn.setVisibility(View.INVISIBLE);

						} else if ("has cloudvpn".equals(status)) {//有VPN，并能获取到列表，（在列表的基础上/status的刷新）
							String networkname = data.getString("networkname");
							tv_networkname.setText(networkname);
							//网速部分
							double upspeed = data.getJSONObject("speed").getJSONObject("up").getDouble("speed");
							tv_up_speed.setText(upspeed + "");
							String upspeed_unit = data.getJSONObject("speed").getJSONObject("up").getString("unit");
							tv_up_speed_unit.setText(upspeed_unit);
							double downspeed = data.getJSONObject("speed").getJSONObject("down").getDouble("speed");
							tv_down_speed.setText(downspeed + "");
							String downspeed_unit = data.getJSONObject("speed").getJSONObject("down").getString("unit");
							tv_down_speed_unit.setText(downspeed_unit);
							//列表部分
							JSONObject clients = data.getJSONObject("clients");
							members = JsonUtils.parseMembers(clients);
							adapter = new MemberListAdapter(context, members);
							lv_memberlist.setAdapter(adapter);

							ll_account_unbind.setVisibility(View.INVISIBLE);
							ll_novpn.setVisibility(View.INVISIBLE);
							ll_has_vpn.setVisibility(View.VISIBLE);
							//获取状态
							getStatus();
						}


					} else if (code == 2006) {
						PgymanagerApplication.clearAuth();
						PgymanagerApplication.clearTem_pgymgr_auth();
						// Any exception from leaving the screen or opening login is ignored, so
						// the time-out toast below is still shown.
						try {
							clearActivity();
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
						} catch (Exception e) {
						}
						Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached after every code and after a JSON error, so both indicators are cleared
				// even when the reply could not be used.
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

	/**
	 * Asks for online states and maps them onto members by sn. Only the exact value ONLINE sets
	 * isonline to true, and every other value sets it to false. Members whose sn is absent from
	 * the map keep their previous state. The break stops at the first matching member, so with a
	 * duplicate sn only the earlier entry changes.
	 */
	private void getStatus() {
		UserAgentStringRequest request = new UserAgentStringRequest(Request.Method.GET, "https://mgr.vendor.example/cloud-network/status", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						String status = data.getString("status");
						if ("has cloudvpn".equals(status)) {
							JSONObject onlinestatus = data.getJSONObject("onlinestatus");
							HashMap<String, String> map = JsonUtils.parseOnlineStatus(onlinestatus);
							Iterator<String> keysItr = map.keySet().iterator();
							while (keysItr.hasNext()) {
								String key = keysItr.next();
								for (Member member : members) {
									if (key.equals(member.sn)) {
										String value = map.get(key);
										if ("ONLINE".equals(value)) {
											member.isonline = true;
										} else {
											member.isonline = false;
										}
										break;
									}
								}
							}
						}
						// Sorting and rebinding run for any code 0 reply, even when the status is
						// not "has cloudvpn"; a new adapter is built each time instead of the old
						// one being notified.
						members = UIUtils.sortMembers(members);
						adapter = new MemberListAdapter(context, members);
						lv_memberlist.setAdapter(adapter);
					} else if (code == 2006) {
						try {
							PgymanagerApplication.clearAuth();
							PgymanagerApplication.clearTem_pgymgr_auth();
							clearActivity();
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							Toast.makeText(context, R.string.login_time_out, Toast.LENGTH_SHORT).show();

						} catch (Exception e) {

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only a toast is shown, because getStatus shows no overlay or spinner that would
				// need clearing.
				Toast.makeText(context, R.string.neterror, Toast.LENGTH_SHORT).show();
			}
		}, context);
		requestQueue.add(request);
	}

	@Override
	public void onDestroy() {
		// The shared instance's next screen builds its own dialog.
		customDialog = null;
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is already showing, so false skips the overlay; getData's handlers
		// stop the spinner when the reply or error arrives.
		getData(false);
	}
}
