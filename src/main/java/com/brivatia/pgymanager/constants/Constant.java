/*
 * Holds app-wide constants shared through one interface: string keys for Intent extras and stored
 * values, two int route codes for the create and manage flows, and plain names for header and
 * request fields. Every caller that uses these constants gets the same literal strings, so a value
 * written under one key is read back under the same key elsewhere.
 */
package com.brivatia.pgymanager.constants;

/**
 * 常量类
 */
public interface Constant {
    String APP_ID = "YOUR_WECHAT_APP_ID";

    Object WECHAT_LOGIN = "wechat_login";

    /**
     * 创建平流网路由
     */
    int CTEATEE_NET = 1;

    /**
     * 管理平流网路由
     */
    int MANAGE_NET = 2;

    /**
     * 管理平流网或者新建平流网
     */
    String INTENT_STEP_SNMAIN = "intent_step_snmain";

    /**
     * intent 判断时间戳是否超时
     */
    String INTENT_TIME_OUT = "intent_time_out";

    /**
     * 第三方登录没有账号 用来进注册页面的account
     */
    String INTENT_REG_ACCOUNT = "intent_reg_account";

    /**
     * 忘记密码第一页-右指令获取的account
     */
    String INTENT_FORGETPWD1_ACCOUNT = "intent_forgetpwd1_account";

    /**
     * 忘记密码第三页获取到的account
     */
    String INTENT_FORGETPWD2_PWDINFO2 = "intent_forgetpwd1_pwdinfo2";

    /**
     * 接受指令给第一页获取password
     */
    String INTENT_FORGETPWD1_PWDINFO = "intent_forgetpwd1_pwdinfo";

    /**
     * 忘记密码第二页获取到的account
     */
    String INTENT_FORGETPWD2_ACCOUNT = "intent_forgetpwd2_account";

    /**
     * sp中保存的用户账户
     */
    String SP_ACCOUNT_USR = "account_usr";

    /**
     * sp中保存的用户密码
     */
    String SP_ACCOUNT_PASSWORD = "account_password";

    /**
     * check时候使用的默认token
     */
    String SP_PUSH_TOKEN = "push_token";

    /**
     * local auth token
     */
    String SP_LOCAL_AUTH_TOKEN = "LOCAL_AUTH_TOKEN";

    /**
     * 本地SN
     */
    String SN = "sn";

    /**
     * Name of the standard HTTP request header, not its value; callers supply their own agent
     * string with it.
     */
    String USER_AGENT = "User-Agent";

    String EXTERNAL = "external";

    String PASSWORD = "password";

    String PAY_ID = "paymentid";

    /**
     * 第一次登陆
     */
    String SP_FIRST_LOGIN = "first_login";

    /**
     * 不要再显示 snackBar
     */
    String SP_NOT_SHOW_SNACKBAR = "not_show_snack_bar";

    /**
     * Keys for the subject, link and type of a share; the link key's literal is the short "url",
     * not the constant's name.
     */
    String SUBJECT = "subject";
    String SHAREURL = "url";
    String SHARETYPE = "shareType";

}
