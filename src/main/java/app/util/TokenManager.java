/*
 * Stores access and refresh tokens in shared preferences and coordinates token refresh so that
 * concurrent callers share one request. requestToken creates a ReplaySubject and calls doRefresh
 * when no refresh is running. doRefresh pipes UserApi.refreshToken through refreshWith, whose
 * emitter parses and saves the new tokens through parseAndSaveTokens and emits either the access
 * token or an UNAUTHORIZED ApiException. The refreshing flag and tokenSubject are shared by all
 * callers through the holder singleton. saveTokens also derives and stores an expiry that
 * isRefreshExpired checks.
 */
package app.util;

import com.brivatia.pgymanager.constants.HttpConstant;
import com.brivatia.pgymanager.util.SPUtils;

import android.text.TextUtils;
import android.util.Base64;

import com.brivatia.nohttp.throwable.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

public class TokenManager {

    public static final String TAG = "TokenManager";

    // 初始化单例对象
    public TokenManager() {
    }

    /**
     * True while a refresh is in flight; it is cleared when the refresh emits a result or fails.
     */
    public AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Replaced with a new ReplaySubject at the start of each refresh; callers arriving during that
     * refresh subscribe to the same instance.
     */
    public io.reactivex.subjects.Subject<String> tokenSubject;

    /* 获取一个单例对象 */
    public static TokenManager getInstance() {
        return TokenManager.TokenManagerHolder.getInstance();
    }

    /* 清除存储的Token */
    public void clearTokens() {
        SPUtils.remove("access_token", AppContext.getApp());
        SPUtils.remove("refresh_token", AppContext.getApp());
    }

    /* 获取存储的Token */
    public String getAccessToken() {
        return SPUtils.getString("access_token", "", AppContext.getApp());
    }

    /* 获取存储的无人值守Token */
    public String getLocalAuthToken() {
        return SPUtils.getString("LOCAL_AUTH_TOKEN", "", AppContext.getApp());
    }

    /* 获取存储刷新的Token */
    public String getRefreshToken() {
        return SPUtils.getString("refresh_token", "", AppContext.getApp());
    }

    public String getStringClaim(String token, String type) {
        // Decodes the substring from the first '.' through the last '.' of the token as URL-safe
        // Base64 and reads the named claim from the resulting JSON text.
        byte[] bytes = Base64.decode(token.substring(token.indexOf("."), token.lastIndexOf(".") + 1), Base64.URL_SAFE);
        String body = new String(bytes, StandardCharsets.UTF_8);
        return LoginJson.getJsonString(body, type);
    }

    public int getIntClaim(String token, String type) {
        byte[] bytes = Base64.decode(token.substring(token.indexOf("."), token.lastIndexOf(".") + 1), Base64.URL_SAFE);
        String body = new String(bytes, StandardCharsets.UTF_8);
        // Same extraction as getStringClaim, but the claim is read as an int through
        // getJsonIntDefault.
        return LoginJson.getJsonIntDefault(body, type);
    }

    /* 判断本地token是否有效 */
    public boolean hasTokens() {
        // Both tokens must be non-empty; missing keys read as "", so a fresh install reports
        // false.
        return !TextUtils.isEmpty(getAccessToken()) && !TextUtils.isEmpty(getRefreshToken());
    }

    /* 判断刷新是否过期 */
    public boolean isRefreshExpired() {
        // The stored expiry is in seconds and is compared in ms against the offset-corrected
        // clock. With nothing stored, the -1 default gives a negative gap, so the token counts as
        // expired; anything within 10 s of expiry is treated as expired too.
        long expires = SPUtils.getLong("refresh_expires_data", -1L, AppContext.getApp()) * 1000
                - TimeUtils.getCorrectedTimeMillis();
        return expires <= 10000;
    }


    public synchronized Flowable<String> requestToken() {
        // Only the caller that flips the flag from false to true starts a refresh; the others
        // reuse the current tokenSubject.
        if (refreshing.compareAndSet(false, true)) {
            LogUtils.logInfoTagged(TAG, "没有请求，发起Token请求操作");
            // Replays the result, so a caller that subscribes after the refresh finished still gets it.
            tokenSubject = io.reactivex.subjects.ReplaySubject.create();
            doRefresh();
        } else {
            LogUtils.logInfoTagged(TAG, "已有请求，等待Token请求结果");
        }
        // 使用 BUFFER 策略，防止事件丢失
        return tokenSubject.toFlowable(BackpressureStrategy.BUFFER);
    }

    /* 刷新 */
    public Flowable<String> refreshWith(final String refreshToken) {
        // 延迟 Token 存储结果判断
        return Flowable.create(emitter -> emitRefreshedToken(refreshToken, emitter), BackpressureStrategy.BUFFER);
    }

    private void emitRefreshedToken(String refreshToken, FlowableEmitter<String> emitter) throws Exception {
        if (!emitter.isCancelled()) {
            // The flag is cleared before the tokens are saved, so a requestToken call arriving
            // from here on starts a new refresh.
            refreshing.set(false);
            // The parameter named refreshToken actually carries the refresh response JSON.
            String token = parseAndSaveTokens(refreshToken);
            if (!TextUtils.isEmpty(token)) {
                emitter.onNext(token);
            } else {
                emitter.onError(new ApiException(HttpConstant.UNAUTHORIZED, "REFRESH_TOKEN_ERROR"));
            }
        }
    }

    /* 解析并存储Token */
    public final String parseAndSaveTokens(String json) {
        // Tokens are persisted only when both are present. The access token is returned either
        // way, possibly empty, and an empty value makes emitRefreshedToken signal an error.
        String accessToken = LoginJson.getJsonString(json, "access_token");
        String refreshToken = LoginJson.getJsonString(json, "refresh_token");

        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
            saveTokens(accessToken, refreshToken);
            // The whole response JSON, not a single token, is kept as the local auth token.
            saveLocalAuthToken(json);
        }

        return accessToken;
    }

    /* 清除本地无人值守Token */
    public void clearLocalAuthToken() {
        SPUtils.remove("LOCAL_AUTH_TOKEN", AppContext.getApp());
    }

    public void saveTokens(String accessToken, String refreshToken) {
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
            saveAccessToken(accessToken);
            saveRefreshToken(refreshToken);
            // Reads the exp and isa claims of the new access token and stores the result of
            // computeExpiry, in seconds, as the refresh expiry.
            int expires_in = getIntClaim(accessToken, "exp");
            int isaTimestamp = getIntClaim(accessToken, "isa");
            long refreshExpires = computeExpiry(isaTimestamp, expires_in);
            SPUtils.putLong("refresh_expires_data", refreshExpires, AppContext.getApp());
        }
    }

    public void saveAccessToken(String AccessToken) {
        SPUtils.putString("access_token", AccessToken, AppContext.getApp());
    }

    public void saveLocalAuthToken(String LocalAuthToken) {
        SPUtils.putString("LOCAL_AUTH_TOKEN", LocalAuthToken, AppContext.getApp());
    }

    public void saveRefreshToken(String refreshToken) {
        SPUtils.putString("refresh_token", refreshToken, AppContext.getApp());
    }

    /* 本地时间与签发时间相差较大时，按本地时间校正过期时间 */
    public final int computeExpiry(int isaTimestamp, int expiresIn) {
        int nowSeconds = (int) (TimeUtils.getCorrectedTimeMillis() / 1000);
        // If the local clock is before the issue time, or more than 30 s past it, the expiry is
        // shifted by the skew. For example, isa=1000, exp=4600 and now=1100 give 4700, while
        // now=1010 keeps 4600.
        if (nowSeconds < isaTimestamp || (nowSeconds - isaTimestamp) > 30) {
            return nowSeconds + expiresIn - isaTimestamp;
        }
        return expiresIn;
    }

    public final void doRefresh() {
        String refreshToken = getRefreshToken();
        String accessToken = getAccessToken();
        // The flag stays set until the refresh ends; requestToken is synchronized, so a caller that
        // waited for it starts from the refreshed tokens.
        UserApi.refreshToken(accessToken, refreshToken)
                .flatMap(this::refreshWith)
                .doOnError(throwable -> refreshing.set(false))
                .toObservable()
                .subscribe(tokenSubject);
    }

    public static class TokenManagerHolder {
        /**
         * Created when TokenManagerHolder is first initialized; getInstance always returns this
         * one object.
         */
        public static final TokenManager instance = new TokenManager();

        public static TokenManager getInstance() {
            return instance;
        }
    }
}
