/*
 * Builds one RequestBean per endpoint and hands it to HttpRequestUtils.request, which gives the
 * Flowable. get and post join BASE_URL with a path and set the method. postJson adds a body from
 * json(), while the other endpoints add fields with param. Only the login, SMS login and refresh
 * calls set setAbortRequestInterceptor(true). fetchUrl and verifyPassword take a full URL instead
 * of a path.
 */
package app.util;

import android.content.Context;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.request.HttpRequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Flowable;

/**
 * The account server's API. Each call is sent when subscribed and emits the response body.
 */
public class UserApi {
    /**
     * Every path-based call starts from this address.
     */
    public static final String BASE_URL = "https://manager-api.example";

    /**
     * The path is appended as is, so it must begin with "/".
     */
    private static RequestBean<String> get(String path) {
        return new RequestBean<String>().setRequestUrl(BASE_URL + path).setRequestMethod("GET");
    }

    private static RequestBean<String> post(String path) {
        return new RequestBean<String>().setRequestUrl(BASE_URL + path).setRequestMethod("POST");
    }

    private static RequestBean<String> postJson(String path, JSONObject json) {
        return post(path).setJsonBody(json.toString());
    }

    /**
     * Takes alternating keys and values: json("a", 1, "b", "x") gives {"a":1,"b":"x"}. An odd
     * count throws ArrayIndexOutOfBoundsException on the missing value, and a key that is not a
     * String throws ClassCastException.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // org.json drops the key when the value is null, so a null argument leaves that
                // field out of the body.
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, for example from a non-finite number or a null key, is rethrown
            // unchecked so callers need no try.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * This is the single point where each built bean becomes a request.
     */
    private static Flowable<String> send(RequestBean<String> bean) {
        return HttpRequestUtils.request(bean);
    }

    /** type "password" with account and password, or "external" with the extra json (oauth or wechat). */
    public static Flowable<String> authorizeLogin(String type, String username, String password, JSONObject extra, Context context) {
        // extra is nested under "authorize", and the device id is read here through DeviceInfo.
        JSONObject body = json("type", type, "account", username, "password", password,
                "deviceid", DeviceInfo.getDeviceId(), "authorize", extra);
        // Only the calls that obtain or renew tokens set this flag.
        return send(postJson("/authorize", body).setAbortRequestInterceptor(true));
    }

    public static Flowable<String> loginMobileSms(String mobile, String code) {
        return send(postJson("/authorize/sms", json("mobile", mobile, "code", code)).setAbortRequestInterceptor(true));
    }

    public static Flowable<String> refreshToken(String accessToken, String refreshToken) {
        return send(postJson("/authorize/refreshing", json("access_token", accessToken, "refresh_token", refreshToken))
                .setAbortRequestInterceptor(true));
    }

    public static Flowable<String> sendPlanSeccode(String mobile, String scene, String captchaToken) {
        return send(postJson("/seccode/send", json("mobile", mobile, "scene", scene, "captcha", captchaToken)));
    }

    public static Flowable<String> getProductServiceInfo() {
        return send(get("/product/service"));
    }

    public static Flowable<String> getPublicKey() {
        return send(get("/user/publickey"));
    }

    /** The password goes out RSA-encrypted with the server's public key. */
    public static Flowable<String> register(String account, String password, String mobile, String code, String reCode, String publicKey) {
        // Only the password is encrypted; the account, mobile and codes go as plain JSON fields.
        return send(postJson("/user/register", json("account", account,
                "password", SecurityUtils.rsaEncrypt(password, publicKey), "mobile", mobile,
                "code", code, "re_code", reCode)));
    }

    public static Flowable<String> sendSmsCode(String mobile, String account, String captchaToken) {
        return send(postJson("/user/register/code", json("mobile", mobile, "account", account, "captcha", captchaToken)));
    }

    public static Flowable<String> fetchUrl(String url) {
        // The URL is used whole, without BASE_URL.
        return send(new RequestBean<String>().setRequestUrl(url).setRequestMethod("GET"));
    }

    public static Flowable<String> verifyPassword(String account, String password, String key, String gateway) {
        // Posts form parameters to the given gateway URL, not to BASE_URL.
        return send(new RequestBean<String>().setRequestUrl(gateway).setRequestMethod("POST")
                .param("account", account).param("password", password).param("key", key));
    }

    public static Flowable<String> getVerifyInfo(String account) {
        // account goes as a request parameter rather than in a JSON body.
        return send(get("/password/find").param("account", account));
    }

    public static Flowable<String> sendVerifyCode(String account, String type, String timestamp, String sign) {
        // time and sign are sent exactly as the caller computed them.
        return send(post("/password/code").param("account", account).param("type", type)
                .param("time", timestamp).param("sign", sign));
    }

    public static Flowable<String> verifyAccount(String account, String type, String code) {
        return send(post("/password/verify").param("account", account).param("type", type).param("code", code));
    }

    /**
     * Like the other password endpoints, the fields go as parameters, not JSON.
     */
    public static Flowable<String> resetPassword(String account, String token, String password) {
        return send(post("/password/reset").param("account", account).param("token", token).param("password", password));
    }

    public static Flowable<String> checkMobileBind(String mobile, String code) {
        return send(postJson("/wechat/mobile/check", json("mobile", mobile, "code", code)));
    }

    public static Flowable<String> bindWechat(String mobile, String account, String verifyCode, String wechatCode) {
        return send(postJson("/wechat/bind", json("mobile", mobile, "account", account,
                "verifycode", verifyCode, "code", wechatCode)));
    }

    public static Flowable<String> registerWechatUser(String mobile, String account, String verifyCode, String wechatCode) {
        return send(postJson("/wechat/register", json("mobile", mobile, "account", account,
                "verifycode", verifyCode, "code", wechatCode)));
    }

    public static Flowable<String> registerUser(String account, String password, String wechatCode, boolean exclusive) {
        // The JSON body string comes whole from LoginJson, and exclusive is passed along to it.
        return send(post("/wechat/account/bind").setJsonBody(LoginJson.buildPasswordLoginJson(account, password, wechatCode, exclusive)));
    }

    public static Flowable<String> registerUserInfo(String account, String password, String mobile, String code, String wechatCode) {
        return send(post("/wechat/account/register").setJsonBody(LoginJson.buildInternalLoginJson(account, password, mobile, code, wechatCode)));
    }

    public static Flowable<String> getCampaignMaterialsV2(String placement) {
        return send(get("/campaign/materials").param("placement", placement));
    }

    public static Flowable<String> checkLatestVersion(String version, String type, String auth) {
        return send(get("/upgrade/check").param("version", version).param("type", type).param("auth", auth));
    }

    public static Flowable<String> createAlipayOrder(String orderId) {
        return send(postJson("/pay/alipay/create", json("orderid", orderId)));
    }

    public static Flowable<String> getAlipayOrder(String sn, String orderId) {
        return send(postJson("/pay/alipay", json("sn", sn, "orderid", orderId)));
    }

    public static Flowable<String> createWeixinOrder(String paySn) {
        return send(postJson("/pay/weixin", json("sn", paySn)));
    }

    /**
     * The device id is the caller's argument here, not read through DeviceInfo as authorizeLogin
     * does.
     */
    public static Flowable<String> registerPush(String deviceToken, String deviceId, String model, String version) {
        return send(postJson("/push/register", json("token", deviceToken, "deviceid", deviceId,
                "model", model, "version", version)));
    }

    public static Flowable<String> getH5Package() {
        return send(get("/web/package"));
    }
}
