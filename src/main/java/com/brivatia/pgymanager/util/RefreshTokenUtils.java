/*
 * Keeps the access and refresh tokens, their expiry and the last refresh response in SPUtils
 * preferences, and coordinates token refresh through one shared instance. onRefreshToken starts at
 * most one refresh at a time. The first caller flips mRefreshing, creates a new PublishSubject,
 * and has startPublish feed it from HttpRequestUtils.refreshToken; callers that arrive while the
 * flag is set get the same subject. mapRefreshToken clears the flag when it runs, and
 * parseTokenResult stores the new tokens via saveParseResult, which reads the exp and isa claims
 * from the token payload to save a clock-adjusted expiry in seconds.
 */
package com.brivatia.pgymanager.util;

import android.text.TextUtils;
import android.util.Base64;

import com.brivatia.nohttp.throwable.ApiException;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public class RefreshTokenUtils {

    private static final String TAG = RefreshTokenUtils.class.getSimpleName();
    /**
     * True from the moment a refresh starts until mapRefreshToken runs or the request errors; it
     * gates the creation of publishSubject.
     */
    private AtomicBoolean mRefreshing = new AtomicBoolean(false);

    /**
     * Replaced at the start of each refresh and shared by all callers that join while mRefreshing
     * is true.
     */
    private PublishSubject<String> publishSubject;

    private RefreshTokenUtils() {
    }

    public static RefreshTokenUtils getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final RefreshTokenUtils INSTANCE = new RefreshTokenUtils();
    }

    /**
     * The stored expiry is in seconds, so it is scaled to milliseconds and counts as expired
     * within 10 seconds of the deadline. Example: a stored 1000 gives 1,000,000 ms; at 995,000 ms
     * the gap is 5,000, which is at most 10,000, so the result is true. A missing value defaults
     * to -1, which gives -1000 and always returns true.
     */
    public boolean isTokenExpires() {
        long expireTime = SPUtils.getLong("refresh_expires_data", -1, ContextHolder
                .getContext()) * 1000;
        return expireTime - DateUtils.getSystemCurrentGMTTimeMillis() <= 10 * 1000;
    }

    public void setAccessToken(String access_token) {

        SPUtils.putString("access_token", access_token, ContextHolder.getContext());
    }

    public String getAccessToken() {

        return SPUtils.getString("access_token", "", ContextHolder.getContext());
    }

    /**
     * Removes both tokens but leaves the stored expiry and LOCAL_AUTH_TOKEN in place.
     */
    public void clearAccessToken() {
        SPUtils.remove("access_token", ContextHolder.getContext());
        SPUtils.remove("refresh_token", ContextHolder.getContext());
    }

    /**
     * Reads the ser claim from the stored access token's payload.
     */
    public String getAccessTokenLoginUrl() {
        return getTokenInfo(getAccessToken(), "ser");
    }

    public void setRefreshToken(String access_token) {

        SPUtils.putString("refresh_token", access_token, ContextHolder.getContext());
    }

    public String getRefreshToken() {

        return SPUtils.getString("refresh_token", "", ContextHolder.getContext());
    }

    public String getRefreshResult() {
        return SPUtils.getString("LOCAL_AUTH_TOKEN", "", ContextHolder.getContext
                ());
    }

    public void setRefreshResult(String result) {
        SPUtils.putString("LOCAL_AUTH_TOKEN", result, ContextHolder.getContext());
    }

    public void removeRefreshResult() {
        SPUtils.remove("LOCAL_AUTH_TOKEN", ContextHolder.getContext());
    }

    public boolean haveRefreshToken() {

        return !TextUtils.isEmpty(getAccessToken()) && !TextUtils.isEmpty(getRefreshToken());
    }

    public Flowable<String> onRefreshToken() {
        // compareAndSet lets only one caller start the network request; the others just subscribe
        // to the subject already in flight.
        if (mRefreshing.compareAndSet(false, true)) {
            LogUtils.i(TAG, "没有请求，发起Token请求操作");
            publishSubject = PublishSubject.create();
            startPublish();

        } else {
            LogUtils.i(TAG, "已有请求，等待Token请求结果");
        }

        return publishSubject.toFlowable(BackpressureStrategy.BUFFER);
    }

    public boolean isRefreshToken() {
        return mRefreshing.get();
    }

    private void startPublish() {
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        // On error the flag is cleared so that the next call starts a fresh request; the error
        // also reaches publishSubject and every subscriber to it.
        HttpRequestUtils.refreshToken(accessToken, refreshToken)
                .flatMap(this::mapRefreshToken)
                .doOnError(throwable -> mRefreshing.set(false))
                .toObservable()
                .subscribe(publishSubject);
    }

    /**
     * Clears mRefreshing and emits the parsed access token, or fails with ApiException 401 when
     * the response holds no access token; nothing is done if the subscriber has already cancelled.
     */
    public Flowable<String> mapRefreshToken(String json) {


        return Flowable.create(emitter -> {

            if (!emitter.isCancelled()) {
                mRefreshing.set(false);
                LogUtils.i(TAG, "刷新Token结果");

                String access_token = parseTokenResult(json);
                if (!TextUtils.isEmpty(access_token)) {
                    emitter.onNext(access_token);
                } else {
                    emitter.onError(new ApiException(401,
                            "REFRESH_TOKEN_ERROR"));
                }
            }
        }, BackpressureStrategy.BUFFER);

    }

    private String parseTokenResult(String json) {
        String access_token = JSONUtils.parseJsonString(json, "access_token");
        String refresh_token = JSONUtils.parseJsonString(json, "refresh_token");
        // The tokens and the raw response are saved only when both tokens are present, but the
        // access token is returned either way.
        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(refresh_token)) {
            saveParseResult(access_token, refresh_token);
            setRefreshResult(json);
        }

        return access_token;
    }

    public void saveParseResult(String access_token, String refresh_token) {
        if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(refresh_token)) {
            setAccessToken(access_token);
            setRefreshToken(refresh_token);
            // exp and isa are read from the token payload as seconds; getExpireTime converts exp
            // to local clock time before it is stored.
            int expire = getTokenIntInfo(access_token, "exp");
            int isa = getTokenIntInfo(access_token, "isa");
            long expireTime = getExpireTime(isa, expire);
            SPUtils.putLong("refresh_expires_data", expireTime, ContextHolder
                    .getContext());
        }
    }


    /**
     * Example: with local time 1000, isa 900 and exp 4500, the gap of 100 exceeds 30, so expiry
     * becomes 1000 + 4500 - 900 = 4600. With isa 990 the gap is 10, so 4500 is kept.
     */
    private int getExpireTime(int isa, int expire) {
        int currentTime = (int) (DateUtils.getSystemCurrentGMTTimeMillis() / 1000);
        // Shift the expiry by the clock offset unless the issue time is close to local time
        if (currentTime < isa || currentTime - isa > 30) {
            expire = currentTime + expire - isa;
        }
        return expire;
    }

    /**
     * Takes the span from the first dot to the last dot of the token, decodes it as URL-safe
     * Base64, and reads key from the resulting JSON; a token with no dot makes substring throw.
     */
    public String getTokenInfo(String access_token, String key) {
        String temp = access_token.substring(access_token.indexOf("."), access_token.lastIndexOf(".") + 1);
        byte[] base64Decoded = Base64.decode(temp, Base64.URL_SAFE);
        String data = new String(base64Decoded, StandardCharsets.UTF_8);
        return JSONUtils.parseJsonString(data, key);
    }

    /**
     * Same decoding as getTokenInfo, but reads the value as an int.
     */
    public int getTokenIntInfo(String access_token, String key) {
        String temp = access_token.substring(access_token.indexOf("."), access_token.lastIndexOf(".") + 1);
        byte[] base64Decoded = Base64.decode(temp, Base64.URL_SAFE);
        String data = new String(base64Decoded, StandardCharsets.UTF_8);
        return JSONUtils.parseJsonInt(data, key);
    }
}
