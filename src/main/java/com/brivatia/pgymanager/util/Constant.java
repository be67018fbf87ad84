/*
 * Collects the string keys and int codes shared across the app under fixed names. Callers pass
 * these keys to read and write stored values and intent extras. Changing a string value, not its
 * field name, therefore changes the key used everywhere at once.
 */
package com.brivatia.pgymanager.util;

/**
 * 常量类
 */
public class Constant {

    /**
     * The SP_ strings are storage key names. Values already stored under the old text are no
     * longer found if one is edited.
     */
    public static final String SP_AUTH_TOKEN = "AUTH_TOKEN";// 登陆后生成的token值
    public static final String SP_LOCAL_AUTH_TOKEN = "LOCAL_AUTH_TOKEN";
    public static final String SP_ACCOUNT_USR = "account_usr";
    public static final String SP_ACCOUNT_PASSWORD = "account_password";
    public static final String SP_DEVICE_SN = "device_sn";
    public static final String SP_DEVICE_PASSWORD = "device_password";
    public static final String SP_PUSH_TOKEN = "push_token"; //cid通知唯一标识，用于接收推送
    public static final String SP_SERVICE_LEVEL = "service_level";
    public static final String SP_IS_LOGIN = "is_login";
    public static final String SP_AUTO_LOGIN = "AUTO_LOGIN";
    public static final String SP_NOT_SHOW_SNACKBAR = "not_show_snack_bar"; //不显示snackbar
    public static final String SP_LOGIN_TYPE = "login_type";
    public static final String SP_FIRST_LOGIN = "first_login";

    /**
     * The INTENT_ strings are extra or action names, and the sending and receiving sides must use
     * the same constant to match.
     */
    public static final String INTENT_FROM_ORAY = "intent_from_oray";
    public static final String INTENT_TO_FRAGMENT = "intent_to_fragment";
    public static final String INTENT_TO_ROUTER_MGR = "intent_to_router_mgr";
    public static final String INTENT_INITED = "intent_inited";

    public static final String INTENT_CM_NETWORK = "intent_cm_newwork";

    /**
     * Two distinct int codes, 1 and 2, used to tell the create-network case apart from the
     * manage-network case.
     */
    public static final int CTEATEE_NET = 0x01;
    public static final int MANAGE_NET = 0x02;

    public static final String INTENT_TO_NETWORK = "intent_to_network";
    public static final String INTENT_TIME_OUT = "intent_time_out";
    public static final String INTENT_LOGOUT = "intent_logout";
    public static final String INTENT_LOGIN_PARAMS = "intent_login_params";

    //重置密码步骤1
    public static final String INTENT_FORGETPWD1_ACCOUNT = "intent_forgetpwd1_account";
    public static final String INTENT_FORGETPWD1_PWDINFO = "intent_forgetpwd1_pwdinfo";
    //重置密码步骤2
    public static final String INTENT_FORGETPWD2_ACCOUNT = "intent_forgetpwd2_account";
    public static final String INTENT_FORGETPWD2_PWDINFO2 = "intent_forgetpwd1_pwdinfo2";
    //注册页面
    public static final String INTENT_REG_ACCOUNT = "intent_reg_account";
    public static final String INTENT_TO_GROUP = "intent_to_group";

    /**
     * Title and URL extras for the web view screen, read as a pair.
     */
    public static final String INTENT_WEBVIEW_TITLE = "intent_webview_title";
    public static final String INTENT_WEBVIEW_URL = "intent_webview_url";

    //微信appid
    public static String APP_ID = "YOUR_WECHAT_APP_ID";

    //分享类型
    public static final String SHARETYPE = "shareType";
    //支付的id
    public static final String PAY_ID = "paymentid";
    /**
     * Plain parameter names "url", "sn" and "subject", used with the share and payment keys above.
     * Unlike the other keys, they carry no prefix.
     */
    public static final String SHAREURL = "url";
    public static final String SN = "sn";
    public static final String SUBJECT = "subject";

    public static final String INTENT_STEP_SNMAIN = "intent_step_snmain";

    /**
     * Int codes 100 and 101 are kept distinct from each other so a receiver can tell the two
     * targets apart.
     */
    public static final int INTENT_TO_ORAY_ROUTER_LIST = 100;
    public static final int INTENT_TO_ORAY_NETWORK = 101;
    public static final String LOCAL_WEB_VERSION = "local_web_version";

    /**
     * The standard HTTP header name for the client identification string.
     */
    public static final String USER_AGENT = "User-Agent";
}
