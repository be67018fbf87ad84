/*
 * Shared string keys, header names and numeric codes used across the app for tokens, sharing,
 * request headers and permission handling.
 */
package com.brivatia.pgymanager.entity;

public interface AppConstant {

    String ACCOUNT = "account";

    String TARGET = "target";

    String ACCESS_TOKEN = "access_token";

    String REFRESH_TOKEN = "refresh_token";

    String TOKEN = "token";

    String CODE = "code";

    String NICK = "nick";

    String REFRESH_EXPIRES = "refresh_expires";
    String REFRESH_EXPIRES_DATA = "refresh_expires_data";

    String SHARE_TYPE = "share_type";

    String AUTH_REFRESH = "/authorize/refreshing";

    String REFRESH_ADDR_KEY = "ser";

    String PUSH_TOKEN="push_token";

    String UMENG_APP_KEY="YOUR_UMENG_APP_KEY";
    String UMENG_MESSAGE_SECRET="YOUR_UMENG_MESSAGE_SECRET";


    String URL = "url";
    String SHARE_CHANNEL = "share_channel";


    String WECHAT = "wechat";

    String HEAD_KEY = "Authorization";

    String TOKEN_ESTABLISH_TIME = "isa";

    String TOKEN_EXPIRE_TIME = "exp";

    /**
     * X-Channel flag
     */
    String X_CHANNEL = "X-Channel";

    /**
     * The trailing space is needed because the interceptor sends HEAD_VALUE plus the token as the
     * Authorization value: "Bearer " + "abc" gives "Bearer abc".
     */
    String HEAD_VALUE = "Bearer ";

    String HTTPS_SUFFIX = "https://";

    String PDF_SUFFIX = ".pdf";

    /**
     * 请求授权失败的状态码
     */
    int AUTHORIZATION_ERROR = 401;

    /**
     * 刷新Token失败的TAG
     */
    String REFRESH_TOKEN_ERROR = "REFRESH_TOKEN_ERROR";

    String REJECT_PERMISSION="REJECT_PERMISSION";
    String REQUEST_POLICY_PERMISSION="REQUEST_POLICY_PERMISSION";
    /**
     * 180 minutes in milliseconds: 180*60*1000 = 10,800,000, which fits in int before it is
     * widened to long.
     */
    long REJECT_PERMISSION_TIME=180*60*1000;

    String TOKEN_INFO_SUCCESS="TOKEN_INFO_SUCCESS";

    String CLOSE = "close";

    String ADVER="adver";
}
