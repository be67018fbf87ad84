package loginui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Surface;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import loginlistener.AuthPageListener;
import util.ScreenUtils;

/**
 * Subclasses build the view and start auth. screenWidth and screenHeight stay 0 until
 * adjustForOrientation runs.
 */
public abstract class AuthPageController {
	public Activity activity;// 当前 Activity 引用
	public Context appContext;// 应用上下文
	public PhoneNumberAuthHelper authHelper;// 一键登录核心 Helper 实例
	public int screenWidth;// 当前屏幕宽度
	public int screenHeight;// 当前屏幕高度

	public AuthPageController(Activity act, PhoneNumberAuthHelper helper) {
		this.activity = act;
		this.appContext = act.getApplicationContext();
		this.authHelper = helper;
	}

	public abstract void initView();

	public void adjustForOrientation(int requestedOrientation) {
		// 1. 获取设备宽高
		int pxW = ScreenUtils.pxToDp(appContext, ScreenUtils.getScreenWidth(appContext));
		int pxH = ScreenUtils.pxToDp(appContext, ScreenUtils.getScreenHeight(appContext));

		// 2. 当前系统实际旋转角度（0/90/180/270）
		int deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		// 3. 请求方向为 BEHIND 时，改用 Activity 当前请求的方向
		int effectiveOrientation = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND ? activity
				.getRequestedOrientation() : requestedOrientation;

		// 4. 明确的横屏/竖屏请求覆盖当前旋转角度，其它情况沿用系统旋转角度
		int actualRotation;

		switch (effectiveOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				actualRotation = Surface.ROTATION_90;
				break;

			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				actualRotation = Surface.ROTATION_180;
				break;

			default:
				actualRotation = deviceRotation;
				break;
		}

		// 5. 根据旋转角度确定屏幕宽高
		switch (actualRotation) {
			// Rotations 0 and 180 store the measured values as measured, while 90 and 270 store
			// them swapped. For example, with 360 dp measured width and 800 dp height, a portrait
			// request gives screenWidth 360 and screenHeight 800.
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				this.screenWidth = pxW;
				this.screenHeight = pxH;
				break;

			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				this.screenWidth = pxH;
				this.screenHeight = pxW;
				break;

			default:
				// 其它值不更新宽高
				break;
		}
	}

	public void checkEnvironment() {
		authHelper.checkEnvAvailable(2);// 调用 SDK 检测环境
	}

	public void hideLoading() {
		authHelper.hideLoginLoading();// 隐藏登录加载动画
	}

	public abstract void startAuth(AuthUiConfig authUiConfig, AuthPageListener listener);
}
