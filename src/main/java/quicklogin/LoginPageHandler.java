/*
 * Drives the one-key login authorization page for a phone-number auth SDK session. startAuth
 * registers an optional custom layout, a listener for the codes the SDK reports from its own
 * controls, and the full page style, then forwards user actions to an AuthPageListener. Clicks on
 * custom-layout views arrive in onClick instead. The two paths share isChecked: the SDK's
 * checkbox-toggle event flips it, and onClick reads it to hold back the checkbox-id view.
 * startAuth must run first, since it stores the listener and records the checkbox id; initView
 * closes the page.
 */
package quicklogin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivatia.pgymanager.R;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.brivatia.common.utils.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

import loginlistener.AuthPageListener;
import loginui.AuthUiConfig;
import loginui.ClickableAuthController;

/**
 * 认证页面处理类
 */

public class LoginPageHandler extends ClickableAuthController {
    /**
     * Activity from the constructor, used for resource lookups and toasts.
     */
    public Context context;
    /**
     * Tracks the SDK checkbox by flipping on each 700003 event rather than reading it from the
     * SDK. It starts false, and LoginSdkHelper.init builds a new handler on every login start, so
     * it resets then.
     */
    public boolean isChecked = false;
    /**
     * Id of the view at index 1 of the configured custom ids; onClick withholds that view's clicks
     * until isChecked is true. It stays 0 until the custom layout is created.
     */
    public int checkboxId;
    public int loginBtnId;
    /**
     * Set by startAuth; onClick ignores custom-view clicks while it is null.
     */
    public AuthPageListener listener;

    public LoginPageHandler(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
        context = activity;
    }

    /**
     * Quits the SDK page. LoginSdkHelper.dismissLoginPage routes here, so every dismissal in the
     * flow ends in this call.
     */
    @Override
    public void initView() {
        authHelper.quitLoginPage();
    }

    @Override
    public void startAuth(final AuthUiConfig config, final AuthPageListener listener) {
        this.listener = listener;
        // Sensor portrait, the same orientation the page config requests at the end of this
        // method.
        adjustForOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        int padding = (screenHeight - StatusBarUtil.getStatusBarHeight(context)) / 10;
        // A layout id of 0 means no custom layout, and earlier registrations are then left as they
        // are. Otherwise earlier XML and view registrations are removed first, so this layout
        // replaces them.
        if (config.getCustomLayout() != 0) {
            authHelper.removeAuthRegisterXmlConfig();
            authHelper.removeAuthRegisterViewConfig();
            authHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                    .setLayout(config.getCustomLayout(), new AbstractPnsViewDelegate() {
                        @Override
                        public void onViewCreated(View view) {
                            // 为自定义布局中的控件设置点击监听，并记录第2、4个控件的id
                            if (config.getCustomViewIds() != null && config.getCustomViewIds().length > 0) {
                                // Every configured id gets this handler as its click listener; the
                                // second id becomes checkboxId and a fourth, if given, becomes
                                // loginBtnId.
                                for (int i = 0; i < config.getCustomViewIds().length; i++) {
                                    if (i == 1) {
                                        setCheckboxId(config.getCustomViewIds()[i]);
                                    }else if (i == 3){
                                        setLoginBtnId(config.getCustomViewIds()[i]);
                                    }
                                    // findViewById searches the inflated custom layout, so each
                                    // configured id must exist there or the call on the null
                                    // result throws.
                                    findViewById(config.getCustomViewIds()[i]).setOnClickListener(LoginPageHandler.this);
                                }
                            }
                        }
                    }).build());
        }
        authHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context uiContext, String jsonObj) {
                // jsonObject stays null for an empty payload and becomes an empty object when
                // parsing fails. optBoolean("isChecked") on that empty object is false, so a
                // 700002 event with malformed JSON still shows the privacy toast, while one with
                // no payload shows nothing.
                JSONObject jsonObject = null;
                try {
                    if (!TextUtils.isEmpty(jsonObj)) {
                        jsonObject = new JSONObject(jsonObj);
                    }
                } catch (JSONException e) {
                    jsonObject = new JSONObject();
                }
                // Codes not matched below are ignored. The cancel and switch branches only notify
                // the listener and leave closing the page to it.
                if ("700000".equals(code)) {
                    // 用户取消登录
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else if ("700002".equals(code) && jsonObject != null && !jsonObject.optBoolean("isChecked")) {
                    // 未同意协议
                    Toast.makeText(context, config.getPrivacyToastRes(), Toast.LENGTH_LONG).show();
                } else if ("700003".equals(code)) {
                    // 切换协议勾选状态
                    isChecked = !isChecked;
                } else if ("700001".equals(code)) {
                    // 其他登录方式
                    if (listener != null) {
                        listener.onSwitchAccount();
                    }
                }
            }
        });

        // Applies the whole page style in one builder. Every color and string getter on config
        // must return a valid resource id, or getColor and getString throw
        // Resources.NotFoundException. Positions are fixed here, not read from config: logo 80×80
        // at Y 60, number at 164, login button at 287.
        authHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                //背景相关
                .setPageBackgroundPath(config.getPageBackground()) //页面背景图片地址
                .setLightColor(config.isLightStatusBar()) //状态栏是否黑色图标
                //导航栏
                .setNavColor(context.getResources().getColor(config.getBarColor())) //导航栏颜色
                .setNavHidden(true) //是否隐藏导航栏
                .setNavReturnHidden(config.isNavReturnHidden()) //是否隐藏返回按钮
                .setNavReturnImgPath(config.getNavReturnIcon())
                .setNavReturnImgHeight(44)
                .setNavReturnImgWidth(32)
                .setNavReturnScaleType(ImageView.ScaleType.CENTER)
                .setNavText(context.getResources().getString(config.getTitleRes())) //标题内容
                .setNavTextColor(context.getResources().getColor(config.getTitleColor())) //标题栏文字颜色
                .setNavTextSizeDp(config.getTitleSize()) //标题栏文字大小
                //状态栏
                .setStatusBarColor(context.getResources().getColor(config.getBarColor())) //状态栏颜色
                //web页面
                .setWebNavReturnImgPath(config.getWebNavReturnIcon()) //web导航栏返回按钮图标
                //slogan
                .setSloganOffsetY(203) //slogan的y偏移量
                .setSloganTextColor(context.getResources().getColor(config.getSloganColor())) //slogan字体颜色
                .setSloganTextSize(config.getSloganSize()) //slogan字体大小
                //logo
                .setLogoWidth(80)
                .setLogoHeight(80)
                .setLogoImgPath(config.getLogoImage()) //logo图片文件路径
                .setLogoOffsetY(60) //logo的y偏移量
                //号码栏（认证页号码）
                .setNumberColor(context.getResources().getColor(config.getNumberColor())) //号码颜色
                .setNumberSizeDp(config.getNumberSize()) //字体大小
                .setNumFieldOffsetY(164) //号码栏y偏移
                //登录按钮
                .setLogBtnText(context.getResources().getString(config.getLoginTextRes())) //登录按钮文本
                .setLogBtnToastHidden(true) //是否隐藏登录按钮的Toast
                .setLogBtnTextColor(context.getResources().getColor(config.getLoginTextColor())) //登录按钮字体颜色
                .setLogBtnTextSizeDp(config.getLoginTextSize()) //按钮字体大小
                .setLogBtnOffsetY(287) //登录按钮y偏移
                .setLogBtnBackgroundPath(config.getLoginButtonBackground()) //登陆按钮背景
                //切换到其他登录方式
                .setSwitchAccText(context.getString(R.string.quick_login_switch)) //切换按钮文本
                .setSwitchAccHidden(true) //其他方式登录是否隐藏
                .setSwitchAccTextColor(context.getResources().getColor(R.color.quick_login_link)) //切换按钮文字颜色
                .setSwitchAccTextSize(14) //切换字体大小
                .setSwitchOffsetY_B(186) //切换的按钮Y轴偏移量
                //选择框
                .setCheckBoxWidth(15)
                .setCheckBoxHeight(15)
                .setCheckedImgPath(config.getCheckboxCheckedIcon()) //选中时图片地址
                .setUncheckedImgPath(config.getCheckboxUncheckedIcon()) // 默认未勾选地址
                .setCheckboxHidden(false) //是否隐藏选择框
                //隐私条款
                .setPrivacyOffsetY(351) //隐私条款y轴偏移
                .setProtocolGravity(Gravity.BOTTOM)
                .setAppPrivacyOne(context.getString(R.string.privacy_policy_name), "https://url.example/dIXJJr")
                .setAppPrivacyTwo(context.getString(R.string.user_agreement_name), "https://url.example/WZZHbq")
                .setAppPrivacyColor(context.getResources().getColor(config.getAgreementColor()), context.getResources().getColor(R.color.quick_login_link))
                .setPrivacyBefore(context.getResources().getString(config.getAgreementRes())) //隐私条款第一条前字符
                .setPrivacyEnd(context.getString(R.string.quick_login_privacy_end)) //隐私条款后面的描述文字
                .setVendorPrivacyPrefix("《") //隐私条款中协议文字分割符“《”
                .setVendorPrivacySuffix("》") //隐私条款中协议文字分割符“》”
                //动画
                .setAuthPageActIn(config.getInAnimation(), config.getOutAnimation()) //设置拉起授权页的进入动画
                .setAuthPageActOut(config.getInAnimation(), config.getOutAnimation()) //设置授权页退出动画
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .create());

    }

    private void setCheckboxId(int id) {
        checkboxId = id;
    }

    private void setLoginBtnId(int id){
        loginBtnId = id;
    }

    /**
     * Example: tapping the checkboxId view while isChecked is false shows the privacy toast and
     * sends nothing. After one 700003 toggle, the same tap forwards onViewClicked(id). Any other
     * view id is forwarded at once.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getId() == checkboxId){
                if (isChecked){
                    listener.onViewClicked(v.getId());
                }else {
                    //toast提示
                    Toast.makeText(context, R.string.quick_login_privacy_toast, Toast.LENGTH_LONG).show();
                }
            }else {
                listener.onViewClicked(v.getId());
            }
        }
    }

}
