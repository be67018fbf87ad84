/*
 * Hosts the main screen for a router identified by a serial number. It swaps four tab fragments in
 * one content frame and, when the launch intent marks the device as not yet set up, shows a form
 * for a manager password, phone number, verification code and email. onCreate reads the
 * "intent_inited" extra, initView picks the visible panel and shows the net-group tab, setListener
 * wires the controls, and init creates the Handler and Timer that the code countdown relies on.
 * Tab clicks flow through the navigation listener into switchContent, and onResume can jump to a
 * tab named by the "intent_to_fragment" extra.
 */
package com.brivatia.pgymanager.activity;

import app.util.DeviceUtil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.fragment.AppCenterFragment;
import com.brivatia.pgymanager.fragment.LocalDeviceFragment;
import com.brivatia.pgymanager.fragment.RouterMgrFragment;
import com.brivatia.pgymanager.fragment.SnNetGroupFragment;
import com.brivatia.pgymanager.util.UIUtils;
import com.brivatia.pgymanager.util.UserAgentStringRequest;
import com.brivatia.pgymanager.view.BottomNavigation;
import com.brivatia.pgymanager.view.BottomNavigation.OnCheckChangedListener;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示界面
 * 
 */
public class SnMainActivity extends BaseActivity {

	private TextView tv_router_init_msg1;
	private FrameLayout fl_password_visable;
	private ImageView iv_password_visable;
	private EditText et_mgr_pwd;
	private EditText et_phonenumber;
	private EditText et_get_vcode;
	private EditText et_email;
	private Button btn_getvcode;
	private Button btn_commit;
	/**
	 * Toggled by the eye button; Java's default false means the first click switches to plain
	 * text.
	 */
	private boolean passwordVisable;
	/**
	 * Replaced by the launch extra in onCreate and set true after a successful init request;
	 * initView reads it to choose between the uninitialized and initialized panels.
	 */
	private boolean isInited = true;
	public BottomNavigation bottomNavigatyion;
	// 判断当前是那个fragment，防止重复切换
	private Fragment currentFragment;
	private Timer timer;
	private Handler hander;
	private TimerTask task;
	/**
	 * Seconds left in the code countdown, decremented on the Timer thread and read by runnables
	 * posted to the UI thread, then reset to 60 when it reaches zero.
	 */
	private int time = 60;
	/**
	 * Set only on the router-management route in onResume; onBackPressed uses it to choose between
	 * returning to the caller and the double-press exit.
	 */
	private boolean isFromOray;
	private ImageButton iv_oary_back;
	private LinearLayout ll_uninited;
	private LinearLayout ll_inited;
	private ImageView iv_account;
	/**
	 * Lets onResume tell a first resume from a return after the activity was stopped, so the
	 * router tab is not forced again on every return.
	 */
	private boolean onRestart = false;
	/**
	 * Time of the last back press that showed the exit tip; the next press must come within 1000
	 * ms of it to exit.
	 */
	private long pretime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_sn_main);
		
		// A missing extra defaults to true, so the initialized panel is shown unless the caller
		// passes false.
		isInited = getIntent().getBooleanExtra("intent_inited", true);
		initView();
		setListener();
		init();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		onRestart = true;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stores the new intent so that onResume, which runs after onNewIntent, reads the new
		// extras instead of the launch ones.
		setIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		String intent_action = getIntent().getStringExtra("intent_to_fragment");
		if (intent_action != null)
			switch (intent_action)
			{
			case "intent_to_router_mgr":
				isFromOray = getIntent().getBooleanExtra(
						"intent_from_oray", false);
				// Both conditions are needed: for example, returning from another screen sets
				// onRestart, so the check is skipped and the tab the user chose stays selected.
				if (isFromOray && !onRestart)
					bottomNavigatyion.check(R.id.bnb_routermgr);
				break;
			case "intent_to_network":
				bottomNavigatyion.check(R.id.bnb_netgroup);
				break;
			}
	}
	/**
	 * 初始化界面
	 */
	private void initView() {
		tv_router_init_msg1 = findViewById(R.id.tv_router_init_msg1);
		// The serial number comes from shared preferences and is empty if it was never saved.
		tv_router_init_msg1.setText("路由器" + getSP().getString("device_sn", "")
				+ "为首次登陆，请补全资料");
		ll_uninited = findViewById(R.id.ll_uninited);
		ll_inited = findViewById(R.id.ll_inited);
		if (isInited) {
			ll_uninited.setVisibility(View.INVISIBLE);
			ll_inited.setVisibility(View.VISIBLE);

		} else {
			ll_uninited.setVisibility(View.VISIBLE);
			ll_inited.setVisibility(View.INVISIBLE);
		}
		fl_password_visable = findViewById(R.id.fl_password_visable);
		iv_password_visable = findViewById(R.id.iv_password_visable);
		et_mgr_pwd = findViewById(R.id.et_mgr_pwd);
		et_phonenumber = findViewById(R.id.et_phonenumber);
		et_get_vcode = findViewById(R.id.et_get_vcode);
		et_email = findViewById(R.id.et_email);
		btn_getvcode = findViewById(R.id.btn_getvcode);
		btn_commit = findViewById(R.id.btn_commit);
		iv_account = findViewById(R.id.iv_account);
		bottomNavigatyion = findViewById(R.id.bottomNavigatyion);
		iv_oary_back = findViewById(R.id.iv_oary_back);
		// With no temporary auth held by the application, the account icon is shown; with one, a
		// back button replaces it so the user can return to the caller.
		if(PgymanagerApplication.getTem_pgymgr_auth() == null){
			iv_oary_back.setVisibility(View.INVISIBLE);
			iv_account.setVisibility(View.VISIBLE);
		}else{
			iv_oary_back.setVisibility(View.VISIBLE);
			iv_account.setVisibility(View.INVISIBLE);
		}
		//默认首先到网络组页面
		Fragment to = SnNetGroupFragment.getInstance();
		// switchContent only adds a fragment while currentFragment is null; a later call with the
		// same fragment instance does nothing.
		switchContent(to);
	}
	/**
	 * 监听事件
	 */
	private void setListener() {
		// 密码明文暗文切换
		fl_password_visable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordVisable = !passwordVisable;

				if (passwordVisable) {
					iv_password_visable.setImageDrawable(context
							.getResources().getDrawable(R.drawable.open_eye));
					et_mgr_pwd
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = et_mgr_pwd.getText();
					// After the input type changes, the caret is moved behind the last character
					// so typing continues at the end.
					Selection.setSelection(etable, etable.length());

				} else {
					iv_password_visable.setImageDrawable(context
							.getResources().getDrawable(R.drawable.close_eye));
					et_mgr_pwd
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = et_mgr_pwd.getText();
					Selection.setSelection(etable, etable.length());
				}
			}
		});

		iv_oary_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// 头像设置
		iv_account.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SnMainActivity.this,
						SnMineActivity.class);
				startActivity(intent);
			}
		});
		// bottom切换
		bottomNavigatyion
				.setOnCheckChangedListener(new OnCheckChangedListener() {
					@Override
					public void onCheckChangedListener(int checkedid) {
						Fragment to = null;
						switch (checkedid) {
						case R.id.bnb_netgroup:
							to = SnNetGroupFragment.getInstance();
							break;
						case R.id.bnb_localdevice:
							to = LocalDeviceFragment.getInstance();
							break;
						case R.id.bnb_routermgr:
							to = RouterMgrFragment.getInstance();
							break;
						case R.id.bnb_app_center:
							to = AppCenterFragment.getInstance();
							break;
						}
						switchContent(to);
					}
				});

		// 获取验证码
		btn_getvcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone number must be non-empty and well-formed before any request is sent;
				// each failure shows a toast and returns.
				if (DeviceUtil.isEmpty(et_phonenumber)) {
					Toast.makeText(context, R.string.mgr_phone_empty_error,
							Toast.LENGTH_SHORT).show();
					return;

				} else if (DeviceUtil.isPhoneNumber(et_phonenumber) == false) {
					Toast.makeText(context, R.string.mgr_phone_fomat_error,
							Toast.LENGTH_SHORT).show();
					return;

				} else {
					String phone = et_phonenumber.getText().toString();
					String url = "https://api.router.example/device/send-code?target="
							+ Uri.encode(phone);
					UserAgentStringRequest request = new UserAgentStringRequest(
							Method.GET, url, new Listener<String>() {
								@Override
								public void onResponse(String response) {
									try {
										JSONObject object = new JSONObject(response);
										object.getInt("code");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(context, R.string.neterror,
											Toast.LENGTH_SHORT).show();
								}
							}, context);
					requestQueue.add(request);
					// 倒计时60s
					task = new TimerTask() {
						@Override
						public void run() {
							time -= 1;
							hander.post(new Runnable() {
								@Override
								public void run() {
									btn_getvcode.setText(time + "秒");
								}
							});
							if (time == 0) {
								hander.post(new Runnable() {

									@Override
									public void run() {
										btn_getvcode
												.setText(R.string.get_vcode);
										btn_getvcode.setClickable(true);
										// Cancels only this task; the shared Timer stays usable
										// for the next code request.
										task.cancel();
									}
								});
								time = 60;
							}
						}
					};
					// The first tick comes one second after the click and then every 1000 ms, so
					// the label goes 60, 59, and so on down to 0.
					timer.schedule(task, 1000, 1000);
					btn_getvcode.setText(time + "秒");
					// Blocks repeated requests until the countdown restores the button.
					btn_getvcode.setClickable(false);
				}
			}
		});

		// 提交
		btn_commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toCommit();
			}
		});
	}

	/**
	 * 提交信息
	 */
	private void toCommit() {
		// Fields are checked in this order: password, phone, verification code, email. Only the
		// first failure is reported, and no request is sent until all pass.
		if (TextUtils.isEmpty(et_mgr_pwd.getText().toString())) {
			Toast.makeText(context, R.string.mgr_pwd_empty_error,
					Toast.LENGTH_SHORT).show();
			return;

		} else if (DeviceUtil.isPasswordValid(et_mgr_pwd) == false) {
			Toast.makeText(context, R.string.mgr_pwd_format_error,
					Toast.LENGTH_SHORT).show();
			return;

		} else if (TextUtils.isEmpty(et_phonenumber.getText().toString())) {
			Toast.makeText(context, R.string.mgr_phone_empty_error,
					Toast.LENGTH_SHORT).show();
			return;

		} else if (DeviceUtil.isPhoneNumber(et_phonenumber) == false) {
			Toast.makeText(context, R.string.mgr_phone_fomat_error,
					Toast.LENGTH_SHORT).show();
			return;
		}else if (TextUtils.isEmpty(et_get_vcode.getText().toString())) {
			
			Toast.makeText(context, R.string.vcode_empty_error,	Toast.LENGTH_SHORT).show();
			
		}else if (TextUtils.isEmpty(et_email.getText().toString())) {
			Toast.makeText(context, R.string.email_empty_error,
					Toast.LENGTH_SHORT).show();
			return;

		} else if (UIUtils.formatEmail(et_email) == false) {
			Toast.makeText(context, R.string.email_format_error,
					Toast.LENGTH_SHORT).show();
			return;
			
		}else {

			String pwd = et_mgr_pwd.getText().toString();
			String email = et_email.getText().toString();
			String mobile = et_phonenumber.getText().toString();
			String code = et_get_vcode.getText().toString();
			// Email, mobile and code go URL-encoded in the query string, while the password is
			// sent as a POST form field through getParams.
			String url = "https://api.router.example/device/init?email=" + Uri.encode(email)
					+ "&mobile=" + Uri.encode(mobile) + "&code=" + Uri.encode(code);
			// Both the success and error listeners call stopLoading, so the indicator is cleared
			// whatever the response.
			showLoading();
			UserAgentStringRequest request = new UserAgentStringRequest(
					Method.POST, url, new Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject object = new JSONObject(response);
								int code = object.getInt("code");
								// A code of 0 counts as success. Setting isInited before calling
								// initView makes initView swap to the initialized panel and find
								// its views again.
								if (code == 0) {
									Toast.makeText(context,
											R.string.init_success,
											Toast.LENGTH_SHORT).show();
									isInited = true;
									initView();
								} else {
									Toast.makeText(context, R.string.init_fail,
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stopLoading();
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(context, R.string.neterror,
									Toast.LENGTH_SHORT).show();
							stopLoading();
						}
					}, context) {
				@Override
				protected Map<String, String> getParams() {
					// The only body parameter is the manager password; Collections.singletonMap
					// gives an immutable one-entry map.
					return Collections.singletonMap("pwd", pwd);
				}
			};
			requestQueue.add(request);
		}
	}

	/**
	 * Must run after initView and setListener, because it selects a tab through bottomNavigatyion,
	 * whose listener is already registered; hander and timer must exist before the first code
	 * request.
	 */
	private void init() {
		hander = new Handler();
		//默认首先到网络组页面
		bottomNavigatyion.check(R.id.bnb_netgroup);
		timer = new Timer();
	}
	@Override
	public void onBackPressed() {
		// For example, a press at 5000 ms shows the tip and stores 5000; a press at 5800 ms exits,
		// because 800 is not above 1000; a press at 6200 ms shows the tip again.
		if (isFromOray) {
			PgymanagerApplication.clearTem_pgymgr_auth();
			super.onBackPressed();
		} else {
			long time = System.currentTimeMillis();
			if (time - pretime > 1000) {
				Toast.makeText(context,
						getResources().getString(R.string.exit_tip),
						Toast.LENGTH_SHORT).show();
				pretime = time;
			} else {
				exit();
			}
		}
	}
	
	public void refresh() {
		onCreate(null);
	}

	/**
	 * 切换到指定的fragment
	 */
	public void switchContent(Fragment to) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (currentFragment == null) {
			ft.setCustomAnimations(android.R.anim.fade_in,
							android.R.anim.fade_out).add(R.id.fl_content, to).commitAllowingStateLoss();
			currentFragment = to;
		} else {
			if (currentFragment != to) {
				if (!to.isAdded()) {
					ft.setCustomAnimations(android.R.anim.fade_in,
									android.R.anim.fade_out)
							.hide(currentFragment).add(R.id.fl_content, to)
							.commitAllowingStateLoss();
				} else {
					ft.setCustomAnimations(android.R.anim.fade_in,
									android.R.anim.fade_out).hide(currentFragment).show(to)
							.commitAllowingStateLoss();
				}
				currentFragment = to;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops the timer thread before teardown so no countdown runnable is posted to views of a
		// destroyed activity.
		cancelTimer();
		super.onDestroy();
	}

	/**
	 * Both fields are checked for null: the task exists only after the first code request, and
	 * timer only after init has run.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
	}
}
