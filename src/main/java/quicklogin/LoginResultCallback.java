/*
 * Callback through which QuickLoginManager reports button clicks, a login token or a failure.
 */
package quicklogin;

/**
 * 一键登录页面的回调监听
 */
public interface LoginResultCallback {
    void onButtonClicked(int id);

    void onTokenSuccess(String token);

    void onLoginFailed(int code, String error);
}
