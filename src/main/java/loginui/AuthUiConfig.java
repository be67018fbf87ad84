/*
 * Holds the styling of a login page as string names, integer resource ids, sizes and flags, read
 * back through getters. Values are gathered in the nested Builder, whose fields start at page
 * defaults. Its grouped setters return the builder so calls chain, and build copies every field
 * into a new AuthUiConfig. Fields outside the setters, such as the privacy texts or the
 * transparent flag, are set by assigning the builder's public fields before build. The config's
 * own fields are public as well, so a built instance can still be changed.
 */
package loginui;

import com.brivatia.auth.R;

/**
 * Created with new instead of through Builder, an instance has null strings, null customViewIds,
 * zero ints and false flags, since only build supplies the page defaults.
 */
public class AuthUiConfig{
	public String inAnimation;// “进入”动画资源名
	public String outAnimation;// “退出”动画资源名
	public boolean navReturnHidden;// 是否隐藏返回按钮
	public boolean lightStatusBar ;// 状态栏是否黑色图标
	public String webNavReturnIcon;// web导航栏返回图标（资源名）
	public String navReturnIcon;// 导航栏返回图标（资源名）
	/**
	 * No getter returns this flag, so code reading it uses the public field; it comes from the
	 * builder's transparent field, which is false unless assigned.
	 */
	public boolean transparent;
	public int loginTextColor;
	public int titleRes;// 标题文本资源 ID
	public int titleColor;// 标题颜色（Resource ID）
	public int titleSize;// 标题文字大小
	public int barColor;
	public String pageBackground; // 页面背景（资源名）
	public int pageTitleRes;// 页面主标题资源 ID
	public int sloganColor;// slogan颜色（Resource ID）
	public int sloganSize;// slogan文字大小
	public String logoImage;
	public String loginButtonBackground;// “登录按钮”背景（资源名）
	public int loginTextRes;// “登录按钮”文字资源 ID
	public int loginTextSize;
	public int numberColor;
	/**
	 * Holds the same array reference the builder received, so a later write into that array
	 * changes this config too.
	 */
	public int[] customViewIds;// 自定义布局中的控件 ID
	public int agreementTextSize ;
	public int checkboxColor ;
	public int numberSize ;// 号码文字大小
	public String switchLabel ;
	public int agreementColor ;
	public String checkboxUncheckedIcon ;// 复选框未选中图标（资源名）
	public String checkboxCheckedIcon ;// 复选框选中图标（资源名）
	public int agreementRes ;
	/**
	 * loginSuccessRes and loginFailRes have no getters; build copies the builder defaults, and no
	 * setter changes them.
	 */
	public int loginSuccessRes ;
	public int loginFailRes ;
	public String privacyTipText ;
	public String privacyPrefixText ;
	public int privacyTipRes ;
	public int privacyLinkRes ;
	public int privacyToastRes ;
	public int privacyLinkColor ;

	public int customLayout ;//自定义布局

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

	public String getLogoImage() {
		return logoImage;
	}
	public String getCheckboxCheckedIcon() {
		return checkboxCheckedIcon;
	}

	public int getCustomLayout() {
		return customLayout;
	}
	/**
	 * Returns the stored array itself, not a copy, so writing into the result also changes the
	 * builder's array and every config built from it.
	 */
	public int[] getCustomViewIds() {
		return customViewIds;
	}
	public String getLoginButtonBackground() {
		return loginButtonBackground;
	}
	public int getLoginTextColor() {
		return loginTextColor;
	}
	public int getLoginTextSize() {
		return loginTextSize;
	}
	public int getLoginTextRes() {
		return loginTextRes;
	}

	public int getBarColor() {
		return barColor;
	}
	public String getNavReturnIcon() {
		return navReturnIcon;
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
	public int getNumberColor() {
		return numberColor;
	}
	public int getNumberSize() {
		return numberSize;
	}
	public int getPrivacyToastRes() {
		return privacyToastRes;
	}

	public int getSloganColor() {
		return sloganColor;
	}
	public int getSloganSize() {
		return sloganSize;
	}
	public String getCheckboxUncheckedIcon() {
		return checkboxUncheckedIcon;
	}
	public String getWebNavReturnIcon() {
		return webNavReturnIcon;
	}
	/**
	 * False for a config from a default builder; only setNavReturnHidden(true) or direct
	 * assignment makes it true.
	 */
	public boolean isNavReturnHidden() {
		return navReturnHidden;
	}
	/**
	 * True for a config from a default builder, whose lightStatusBar field starts true.
	 */
	public boolean isLightStatusBar() {
		return lightStatusBar;
	}
	/**
	 * Fields start at the page defaults and are public. Those without a setter, such as
	 * transparent, switchLabel and the privacy texts, are set by direct assignment. transparent
	 * starts false, customLayout 0, and customViewIds null until setCustomLayout is called.
	 */
	public static class Builder{
		/**
		 * Animation names are plain strings here; build copies them as they are, without checking
		 * that such resources exist.
		 */
		public String inAnimation = "in_activity" ;// “进入”动画资源名
		public String outAnimation = "out_activity" ;// “退出”动画资源名
		public boolean navReturnHidden = false  ;// 是否隐藏返回按钮
		public boolean lightStatusBar = true ;// 状态栏是否黑色图标
		public String webNavReturnIcon = "back";// web导航栏返回图标（资源名）
		/**
		 * switchLabel has no setter, so changing it means assigning this field before build.
		 */
		public String switchLabel = "切换";
		public String navReturnIcon = "icon_close" ;// 导航栏返回图标（资源名）
		public boolean transparent;
		public int loginTextColor = R.color.white ;
		public int titleRes = R.string.login__nav_title;// 标题文本资源 ID
		public int titleColor = R.color.black;// 标题颜色（Resource ID）
		/**
		 * Sizes such as 20 here, 13 for the slogan and 15 for the login text are plain numbers,
		 * stored and copied unchanged.
		 */
		public int titleSize = 20;// 标题文字大小
		public int barColor = R.color.white;
		public String pageBackground = "page_bg"; // 页面背景（资源名）
		public int pageTitleRes = R.string.page_title; // 页面主标题资源 ID
		public int sloganColor = R.color.color_99;// slogan颜色（Resource ID）
		public int sloganSize = 13;// slogan文字大小
		public String logoImage = "phone";
		public String loginButtonBackground = "login_btn_bg";// “登录按钮”背景（资源名）
		public int loginTextRes = R.string.login_text;// “登录按钮”文字资源 ID
		public int loginTextSize = 15;
		public int numberColor = R.color.dark;
		public int[] customViewIds;// 自定义布局中的控件 ID
		public int agreementTextSize = 12;
		public int checkboxColor = R.color.color_link ;
		public int numberSize = 20 ;// 号码文字大小
		public String checkboxUncheckedIcon = "icon_cb_unchecked" ;// 复选框未选中图标（资源名）
		public String checkboxCheckedIcon = "icon_cb_checked" ;// 复选框选中图标（资源名）
		public int agreementColor = R.color.md_grey_700 ;
		public int agreementRes = R.string.agree_privacy ;
		public int privacyToastRes = R.string.privacy_toast ;
		public int loginSuccessRes = R.string.login_success;
		public int loginFailRes = R.string.login_fail;
		/**
		 * These two texts default to empty strings, unlike the resource ids next to them, so a
		 * built config holds null for them only if null was assigned.
		 */
		public String privacyTipText = "";
		public String privacyPrefixText = "";
		/**
		 * privacyTipRes and privacyLinkRes both start at R.string.privacyTip; only direct
		 * assignment gives them different values, as setPrivacyStyle sets neither.
		 */
		public int privacyTipRes = R.string.privacyTip;
		public int privacyLinkRes = R.string.privacyTip;
		public int privacyLinkColor = R.color.color_link ;
		public int customLayout ;//自定义布局
		/**
		 * Each call touches a different field, so their order does not matter. All 39 Builder
		 * fields are copied, so later changes to the builder do not reach a built config. The only
		 * exception is the custom view id array, which stays shared.
		 */
		public AuthUiConfig build() {
			// Each call makes a new instance, so building twice from one builder gives two
			// separate configs holding equal values.
			AuthUiConfig config = new AuthUiConfig();
			config.navReturnIcon = navReturnIcon;
			config.titleRes = titleRes;
			config.titleColor = titleColor;
			config.titleSize = titleSize;
			config.pageBackground = pageBackground;
			config.barColor = barColor;
			config.pageTitleRes = pageTitleRes;
			config.sloganColor = sloganColor;
			config.sloganSize = sloganSize;
			config.privacyToastRes = privacyToastRes;
			config.numberColor = numberColor;
			config.numberSize = numberSize;
			config.switchLabel = switchLabel;
			config.agreementTextSize = agreementTextSize;
			config.checkboxColor = checkboxColor;
			config.logoImage = logoImage;
			config.loginButtonBackground = loginButtonBackground;
			config.loginTextRes = loginTextRes;
			config.loginTextColor = loginTextColor;
			config.loginTextSize = loginTextSize;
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
			config.customLayout = customLayout;
			config.customViewIds = customViewIds;
			config.inAnimation = inAnimation;
			config.outAnimation = outAnimation;
			config.navReturnHidden = navReturnHidden;
			config.lightStatusBar = lightStatusBar;
			config.webNavReturnIcon = webNavReturnIcon;
			config.transparent = transparent;
			return config;
		}
		/**
		 * All four values are replaced together; to change only the title size, pass the builder's
		 * current navReturnIcon, titleRes and titleColor back in, or assign titleSize directly.
		 */
		public Builder setNavBar(String navReturnIcon, int titleRes, int titleColor, int titleSize) {
			this.navReturnIcon = navReturnIcon;
			this.titleRes = titleRes;
			this.titleColor = titleColor;
			this.titleSize = titleSize;
			return this;
		}
		/**
		 * Sets the page title resource and the slogan style.
		 */
		public Builder setSloganStyle(int pageTitleRes, int sloganColor, int sloganSize) {
			this.pageTitleRes = pageTitleRes;
			this.sloganColor = sloganColor;
			this.sloganSize = sloganSize;
			return this;
		}
		public Builder setLogoImage(String logoImage) {
			this.logoImage = logoImage;
			return this;
		}
		public Builder setPageBackground(String pageBackground) {
			this.pageBackground = pageBackground;
			return this;
		}
		/**
		 * Replaces the default pair of R.color.dark and 20 in one call.
		 */
		public Builder setNumberStyle(int numberColor, int numberSize) {
			this.numberColor = numberColor;
			this.numberSize = numberSize;
			return this;
		}
		/**
		 * Sets the button background name and the text resource, color and size together; the
		 * defaults are login_btn_bg, R.string.login_text, R.color.white and 15.
		 */
		public Builder setLoginText(String loginButtonBackground, int loginTextRes, int loginTextColor, int loginTextSize) {
			this.loginButtonBackground = loginButtonBackground;
			this.loginTextRes = loginTextRes;
			this.loginTextColor = loginTextColor;
			this.loginTextSize = loginTextSize;
			return this;
		}
		/**
		 * A null array here leaves the built config's customViewIds null.
		 */
		public Builder setCustomLayout(int customLayout, int[] customViewIds) {
			this.customLayout = customLayout;
			// The caller's array is kept by reference rather than copied.
			this.customViewIds = customViewIds;
			return this;
		}
		/**
		 * Only these three privacy values change; privacyLinkColor, privacyTipRes, privacyLinkRes
		 * and the privacy texts keep their defaults unless assigned directly.
		 */
		public Builder setPrivacyStyle(int agreementRes, int agreementColor, int privacyToastRes) {
			this.agreementRes = agreementRes;
			this.agreementColor = agreementColor;
			this.privacyToastRes = privacyToastRes;
			return this;
		}
		public Builder setNavReturnHidden(boolean navReturnHidden) {
			this.navReturnHidden = navReturnHidden;
			return this;
		}
		/**
		 * The default is already true, so this call matters mainly when passing false.
		 */
		public Builder setLightStatusBar(boolean lightStatusBar) {
			this.lightStatusBar = lightStatusBar;
			return this;
		}
		/**
		 * Checked and unchecked icon names are set separately, so setting one leaves the other at
		 * its icon_cb default.
		 */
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
