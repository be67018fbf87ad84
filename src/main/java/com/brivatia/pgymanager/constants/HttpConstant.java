package com.brivatia.pgymanager.constants;

/**
 * Status codes are plain ints so they compare directly with a numeric response code; for example a
 * 429 reply matches REQUEST_MANY and a 401 reply matches UNAUTHORIZED.
 */
public interface HttpConstant {

    /**
     * http协议头
     */
    String HTTP = "http";

    /**
     * https协议头
     */
    String HTTPS = "https";

    /**
     * 分隔符
     */
    String SCHEME_SPLIT = "://";

    /**
     * 响应码200:成功
     */
    int OK = 200;

    /**
     * 响应码201:添加成功
     */
    int CREATED = 201;

    /**
     * 响应码204:无内容
     */
    int NO_CONTENT = 204;

    /**
     * 响应码202:请求正在处理中
     */
    int ACCEPTED = 202;

    /**
     * 响应码403:禁止访问
     */
    int FORBIDDEN = 403;

    /**
     * 响应码400：请求数据错误
     */
    int BAD_REQUEST = 400;

    /**
     * 响应码404:无法找到
     */
    int NOT_FOUND = 404;

    /**
     * 响应码429:请求过于频繁
     */
    int REQUEST_MANY = 429;

    /**
     * 响应码500:服务器异常
     */
    int INTERNAL_SERVER_ERROR = 500;

    /**
     * 响应码401：未认证
     */
    int UNAUTHORIZED = 401;

    /**
     * Each error string is a category then a reason, such as "user/not_exists" for a missing
     * account; ACCOUNT_LOGOUT's literal is "user/forbidden", so match on the literal value rather
     * than on the constant's name.
     */
    interface ERROR {

        /**
         * 手机号不合法
         */
        String INVALID_MOBILE = "parameter/invalid_mobile";

        /**
         * 请求太频繁
         */
        String REQUEST_FREQUENT = "api/request_frequent";

        /**
         * 验证码错误
         */
        String ERROR_CODE = "verify/code_error";

        /**
         * 验证码为空
         */
        String EMPTY_CODE = "verify/empty_code";

        /**
         * 账号不合法
         */
        String ILLEGAL_ACCOUNT = "user/illegal_account";

        /**
         * 邮箱不合法
         */
        String INVALID_EMAIL = "parameter/invalid_email";

        /**
         * 账号不存在
         */
        String ACCOUNT_NOT_EXIST = "user/not_exists";

        /**
         *第三方用户账号不存在
         */
        String EXTERNAL_AUTH_NOT_EXIST = "user/external_authorize_not_exists";

        /**
         * 验证码无效
         */
        String INVALID_CODE = "verify/invalid_code";

        /**
         * 第三方登录未授权
         */
        String EXTERNAL_AUTH_FAIL = "authorize/external_authorize_failed";

        /**
         * 账号已存在
         */
        String ACCOUNT_EXIST = "user/duplicate_account";

        /**
         * 参数错误
         */
        String PARAMS_ERROR = "parameter/error";

        /**
         * 用户密码和账号一样
         */
        String PASSWORD_EQUAL_ACCOUNT = "user/password_equal_account";

        /**
         * 缺少授权码
         */
        String MISS_AUTH_CODE = "authorize/missing_authorize_code";

        /**
         * 缺少必须参数
         */
        String MISS_REQUIRED = "parameter/missing_required";

        /**
         * 签名不合法
         */
        String INVALID_SIGNATURE = "verify/invalid_signature";

        /**
         * 高风险用户
         */
        String USER_HIGH_RISK = "user/high_risk";

        /**
         * 用户被注销
         */
        String ACCOUNT_LOGOUT = "user/forbidden";

        /**
         *密码错误
         */
        String PASSWORD_ERROR = "user/wrong_password";
    }

}
