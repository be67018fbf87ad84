package loginui;

import com.brivatia.auth.R;

/**
 * Holds the login page styling. String fields hold resource names; int fields hold resource ids or
 * sizes. It is usually filled by Builder.build, which copies every field. An instance made with
 * new keeps null names, 0 ids and false flags.
 */
public class AuthUiConfig{
	public String inAnimation;// “进入”动画资源名
	public String outAnimation;// “退出”动画资源名
	public boolean dialogMode;// 是否以对话框（Dialog）样式展示
	public boolean swipeBackEnabled ;// 是否启用滑动返回功能
	public String backIcon;// 返回图标（资源名）
	public String closeIcon;// 关闭按钮图标（资源名）
	public boolean transparent;
	public int navColor;
	public int titleRes;// 标题文本资源 ID
	public int titleColor;// 标题颜色（Resource ID）
	public int titleSize;// 标题文字大小
	public int titleTextColor;
	public String pageBackground; // 页面背景（资源名）
	public int pageTitleRes;// 页面主标题资源 ID
	public int subtitleColor;// 副标题颜色（Resource ID）
	public int subtitleSize;// 副标题文字大小
	public String phoneText;
	public String loginButtonBackground;// “登录按钮”背景（资源名）
	public int loginTextRes;// “登录按钮”文字资源 ID
	public int privacyTextSize;
	public int loginButtonColor;
	/**
	 * The array is shared by reference with whoever set it, so later edits to it show up here.
	 */
	public int[] supportedOrientations;// 支持的屏幕方向
	public int agreementTextSize ;
	public int checkboxColor ;
	public int loginButtonHeight ;// 登录按钮高度
	public String switchLabel ;
	public int agreementColor ;
	public String checkboxUncheckedIcon ;// 复选框未选中图标（资源名）
	public String checkboxCheckedIcon ;// 复选框选中图标（资源名）
	public int agreementRes ;
	public int loginSuccessRes ;
	public int loginFailRes ;
	public String privacyTipText ;
	public String privacyPrefixText ;
	public int privacyTipRes ;
	public int privacyLinkRes ;
	public int privacyToastRes ;
	public int privacyLinkColor ;

	public int orientation ;//屏幕方向

	/**
	 * Getters cover only some fields; the rest are read through the public fields directly.
	 */
	public int getAgreementRes() {
		return agreementRes;
	}
	public int getAgreementColor() {
		return agreementColor;
	}

	public String getInAnimation() {
		return inAnimation;
	}
	public String getOutAnimation() {
		return outAnimation;
	}

	public String getPhoneText() {
		return phoneText;
	}
	public String getCheckboxCheckedIcon() {
		return checkboxCheckedIcon;
	}

	public int getOrientation() {
		return orientation;
	}
	public int[] getSupportedOrientations() {
		return supportedOrientations;
	}
	public String getLoginButtonBackground() {
		return loginButtonBackground;
	}
	public int getNavColor() {
		return navColor;
	}
	public int getPrivacyTextSize() {
		return privacyTextSize;
	}
	public int getLoginTextRes() {
		return loginTextRes;
	}

	public int getTitleTextColor() {
		return titleTextColor;
	}
	public String getCloseIcon() {
		return closeIcon;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public int getTitleSize() {
		return titleSize;
	}
	public String getPageBackground() {
		return pageBackground;
	}
	public int getLoginButtonColor() {
		return loginButtonColor;
	}
	public int getLoginButtonHeight() {
		return loginButtonHeight;
	}
	public int getPrivacyToastRes() {
		return privacyToastRes;
	}

	public int getSubtitleColor() {
		return subtitleColor;
	}
	public int getSubtitleSize() {
		return subtitleSize;
	}
	public String getCheckboxUncheckedIcon() {
		return checkboxUncheckedIcon;
	}
	public String getBackIcon() {
		return backIcon;
	}
	public boolean isDialogMode() {
		return dialogMode;
	}
	public boolean isSwipeBackEnabled() {
		return swipeBackEnabled;
	}
	/**
	 * Fields start at the page defaults and are public. Those without a setter, such as
	 * transparent, switchLabel and the privacy texts, are set by direct assignment. transparent
	 * starts false, orientation 0, and supportedOrientations null until setOrientation is called.
	 */
	public static class Builder{
		public String inAnimation = "in_activity" ;// “进入”动画资源名
		public String outAnimation = "out_activity" ;// “退出”动画资源名
		public boolean dialogMode = false  ;// 是否以对话框（Dialog）样式展示
		public boolean swipeBackEnabled = true ;// 是否启用滑动返回功能
		public String backIcon = "back";// 返回图标（资源名）
		public String switchLabel = "切换";
		public String closeIcon = "icon_close" ;// 关闭按钮图标（资源名）
		public boolean transparent;
		public int navColor = R.color.white ;
		public int titleRes = R.string.login__nav_title;// 标题文本资源 ID
		public int titleColor = R.color.black;// 标题颜色（Resource ID）
		public int titleSize = 20;// 标题文字大小
		public int titleTextColor = R.color.white;
		public String pageBackground = "page_bg"; // 页面背景（资源名）
		public int pageTitleRes = R.string.page_title; // 页面主标题资源 ID
		public int subtitleColor = R.color.color_99;// 副标题颜色（Resource ID）
		public int subtitleSize = 13;// 副标题文字大小
		public String phoneText = "phone";
		public String loginButtonBackground = "login_btn_bg";// “登录按钮”背景（资源名）
		public int loginTextRes = R.string.login_text;// “登录按钮”文字资源 ID
		public int privacyTextSize = 15;
		public int loginButtonColor = R.color.dark;
		public int[] supportedOrientations;// 支持的屏幕方向
		public int agreementTextSize = 12;
		public int checkboxColor = R.color.color_link ;
		public int loginButtonHeight = 20 ;// 登录按钮高度
		public String checkboxUncheckedIcon = "icon_cb_unchecked" ;// 复选框未选中图标（资源名）
		public String checkboxCheckedIcon = "icon_cb_checked" ;// 复选框选中图标（资源名）
		public int agreementColor = R.color.md_grey_700 ;
		public int agreementRes = R.string.agree_privacy ;
		public int privacyToastRes = R.string.privacy_toast ;
		public int loginSuccessRes = R.string.login_success;
		public int loginFailRes = R.string.login_fail;
		public String privacyTipText = "";
		public String privacyPrefixText = "";
		/**
		 * privacyTipRes and privacyLinkRes default to the same string resource.
		 */
		public int privacyTipRes = R.string.privacyTip;
		public int privacyLinkRes = R.string.privacyTip;
		public int privacyLinkColor = R.color.color_link ;
		public int orientation ;//屏幕方向
		/**
		 * Each call touches a different field, so their order does not matter. All 39 Builder
		 * fields are copied, so later changes to the builder do not reach a built config. The only
		 * exception is the orientations array, which stays shared.
		 */
		public AuthUiConfig build() {
			AuthUiConfig config = new AuthUiConfig();
			config.closeIcon = closeIcon;
			config.titleRes = titleRes;
			config.titleColor = titleColor;
			config.titleSize = titleSize;
			config.pageBackground = pageBackground;
			config.titleTextColor = titleTextColor;
			config.pageTitleRes = pageTitleRes;
			config.subtitleColor = subtitleColor;
			config.subtitleSize = subtitleSize;
			config.privacyToastRes = privacyToastRes;
			config.loginButtonColor = loginButtonColor;
			config.loginButtonHeight = loginButtonHeight;
			config.switchLabel = switchLabel;
			config.agreementTextSize = agreementTextSize;
			config.checkboxColor = checkboxColor;
			config.phoneText = phoneText;
			config.loginButtonBackground = loginButtonBackground;
			config.loginTextRes = loginTextRes;
			config.navColor = navColor;
			config.privacyTextSize = privacyTextSize;
			config.checkboxUncheckedIcon = checkboxUncheckedIcon;
			config.checkboxCheckedIcon = checkboxCheckedIcon;
			config.privacyLinkColor = privacyLinkColor;
			config.agreementColor = agreementColor;
			config.agreementRes = agreementRes;
			config.loginSuccessRes = loginSuccessRes;
			config.loginFailRes = loginFailRes;
			config.privacyTipRes = privacyTipRes;
			config.privacyTipText = privacyTipText;
			config.privacyLinkRes = privacyLinkRes;
			config.privacyPrefixText = privacyPrefixText;
			config.orientation = orientation;
			config.supportedOrientations = supportedOrientations;
			config.inAnimation = inAnimation;
			config.outAnimation = outAnimation;
			config.dialogMode = dialogMode;
			config.swipeBackEnabled = swipeBackEnabled;
			config.backIcon = backIcon;
			config.transparent = transparent;
			return config;
		}
		/**
		 * Despite its name, this also replaces the title resource, title color and title size.
		 * Pass the current values to keep them.
		 */
		public Builder setCloseIcon(String closeIcon, int titleRes, int titleColor, int titleSize) {
			this.closeIcon = closeIcon;
			this.titleRes = titleRes;
			this.titleColor = titleColor;
			this.titleSize = titleSize;
			return this;
		}
		/**
		 * Sets the page title resource and the subtitle style, not the nav title fields.
		 */
		public Builder setTitleStyle(int pageTitleRes, int subtitleColor, int subtitleSize) {
			this.pageTitleRes = pageTitleRes;
			this.subtitleColor = subtitleColor;
			this.subtitleSize = subtitleSize;
			return this;
		}
		/**
		 * Every Builder setter returns this so calls can be chained.
		 */
		public Builder setPhoneText(String phoneText) {
			this.phoneText = phoneText;
			return this;
		}
		public Builder setPageBackground(String pageBackground) {
			this.pageBackground = pageBackground;
			return this;
		}
		public Builder setLoginButtonStyle(int loginButtonColor, int loginButtonHeight) {
			this.loginButtonColor = loginButtonColor;
			this.loginButtonHeight = loginButtonHeight;
			return this;
		}
		public Builder setLoginText(String loginButtonBackground, int loginTextRes, int loginTextColor, int privacyTextSize) {
			this.loginButtonBackground = loginButtonBackground;
			this.loginTextRes = loginTextRes;
			this.navColor = loginTextColor;
			this.privacyTextSize = privacyTextSize;
			return this;
		}
		/**
		 * A null array here leaves the built config's supportedOrientations null.
		 */
		public Builder setOrientation(int orientation, int[] supportedOrientations) {
			this.orientation = orientation;
			this.supportedOrientations = supportedOrientations;
			return this;
		}
		public Builder setPrivacyStyle(int agreementRes, int agreementColor, int privacyToastRes) {
			this.agreementRes = agreementRes;
			this.agreementColor = agreementColor;
			this.privacyToastRes = privacyToastRes;
			return this;
		}
		public Builder setDialogMode(boolean dialogMode) {
			this.dialogMode = dialogMode;
			return this;
		}
		public Builder setSwipeBackEnabled(boolean swipeBackEnabled) {
			this.swipeBackEnabled = swipeBackEnabled;
			return this;
		}
		public Builder setCheckboxCheckedIcon(String checkboxCheckedIcon) {
			this.checkboxCheckedIcon = checkboxCheckedIcon;
			return this;
		}
		public Builder setCheckboxUncheckedIcon(String checkboxUncheckedIcon) {
			this.checkboxUncheckedIcon = checkboxUncheckedIcon;
			return this;
		}
	}
}
