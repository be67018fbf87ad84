/*
 * Application subclass that holds process-wide state: static flags, a temporary router auth
 * string, a lazily created Volley queue, and a list of activities used to finish them, find the
 * top one or exit. onCreate stores the app in AppContext, and only in the main process (process
 * name equal to the package name) runs the policy-gated initialisation and registers lifecycle
 * callbacks. jumpToLogin and jumpToMain start the guide or login screen, or the main web screen,
 * in a new task.
 */
package com.brivatia.pgymanager.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivatia.pgymanager.activity.GuideActivity;
import com.brivatia.pgymanager.activity.LoginActivity;
import com.brivatia.pgymanager.activity.MainWebViewActivity;
import com.brivatia.pgymanager.base.BaseActivity;

import androidx.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import quicklogin.LifecycleCallbacks;

import app.util.AppContext;
import app.util.TokenManager;
import com.brivatia.pgymanager.util.SPUtils;
import app.util.LogUtils;
import app.util.WebPackageManager;

public class PgymanagerApplication extends Application {
	public static final String TAG = PgymanagerApplication.class.getSimpleName();
	public static boolean mainPageOpened = false;

	public static boolean isRunning = false;
	public static boolean isLoggedIn = false;

	public static String pendingJumpPage = "";

	/**
	 * List order is opening order; getTopActivity treats the last element as the top.
	 */
	public List<Activity> activityStack = new ArrayList<>();

	/* The older router screens' state: the open router's "AccessToken/Secret" and one request queue. */
	private static String tem_pgymgr_auth;
	private static RequestQueue requestQueue;

	public static String getTem_pgymgr_auth() {
		return tem_pgymgr_auth;
	}

	public static void setTem_pgymgr_auth(String auth) {
		tem_pgymgr_auth = auth;
	}

	public static void clearTem_pgymgr_auth() {
		tem_pgymgr_auth = null;
	}

	public static void clearAuth() {
		// Clears both the stored tokens and the local auth token.
		TokenManager.getInstance().clearTokens();
		TokenManager.getInstance().clearLocalAuthToken();
	}

	/**
	 * Synchronized so callers racing on first use create a single queue; it needs AppContext to be
	 * set, which onCreate does first.
	 */
	public static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(AppContext.getApp());
		}
		return requestQueue;
	}

	public static SharedPreferences getSP() {
		return AppContext.getApp().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public void clearActivity() {
		finishAllActivities();
	}

	/**
	 * Returns null when the process list is unavailable or no entry has the given pid.
	 */
	public static String getProcessName(Context context, int pid) {
		android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);    //获取系统所有的进程信息
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();
		if (runningAppProcessInfoList == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}
	public void pushActivity(Activity activity){
		if(this.activityStack == null){
			activityStack = new ArrayList<Activity>();
		}
		this.activityStack.add(activity);
	}


	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	public void finishAllActivities(){
		// Entries stay in the list after finishing, because this loop only calls finish.
		for (Activity activity : activityStack) {
			activity.finish();
		}
	}
	public void finishActivity(Activity activity){
		if(this.activityStack != null && this.activityStack.contains(activity)){
			this.activityStack.remove(activity);
		}
		if (activity != null) {
			activity.finish();
		}
	}

	public void exitApp(){
		this.finishAllActivities();
		// Terminates the process right after the finish calls are issued.
		System.exit(0);
	}

	public Activity getTopActivity(){
		if(this.activityStack != null && this.activityStack.size() > 0){
			return this.activityStack.get(this.activityStack.size() - 1);
		}
		return null;
	}

	public boolean isMainPageTop(){
		Activity top = this.getTopActivity();
		// Compares exact classes, so a subclass of MainWebViewActivity on top does not count.
		return top != null && top.getClass().equals(MainWebViewActivity.class);
	}

	/**
	 * 跳转到登录页
	 */
	public void jumpToLogin(String jumpPage) {
		boolean flag = true;
		try {
			// Reads true when unset and stays true if reading throws, so both cases open
			// GuideActivity.
			flag = SPUtils.getBoolean("first_login", true, this);
		} catch (Exception e) {
			LogUtils.logErrorTagged(TAG, "jumpLoginActivity failure for " + e.getMessage());
		}
		Intent intent = new Intent(getApplicationContext(), flag ? GuideActivity.class : LoginActivity.class);
		// NEW_TASK is required because this starts an activity from the application context rather
		// than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void jumpToMain(String jumpPage){
		Intent intent = new Intent(this.getApplicationContext(), MainWebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainPageOpened = true;
		// The index URL from WebPackageManager and the jump page travel as extras for
		// MainWebViewActivity.
		intent.putExtra("MAIN_URL", WebPackageManager.getWebIndexUrl(this.getApplicationContext()));
		intent.putExtra("JUMP_PAGE", jumpPage);
		startActivity(intent);
	}

	public void removeActivity(Activity activity){
		if(this.activityStack != null && this.activityStack.size() > 0){
			this.activityStack.remove(activity);
		}
	}

	public void finishActivitiesOf(Class<? extends BaseActivity> activityClass){
		if(this.activityStack != null && this.activityStack.size() > 0){
			// 只结束第一个匹配的 Activity
			for (Activity act : activityStack) {
				if(act.getClass().equals(activityClass)){
					this.finishActivity(act);
					// Returning right after finishActivity removes the item avoids continuing the
					// for-each over a list that was just changed.
					return;
				}
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.setApp(this);
		String processName = getProcessName(this, android.os.Process.myPid());
		// The app can run in several processes; only the one named after the package runs
		// initialisation and registers the callbacks.
		if (!TextUtils.isEmpty(processName) && getPackageName().equals(processName)) {
			AppHelper.checkPolicyAndInitAll(this);
			registerActivityLifecycleCallbacks(new LifecycleCallbacks());
		}
	}
}
