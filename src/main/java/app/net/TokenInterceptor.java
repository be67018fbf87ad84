/*
 * Sends requests with a bearer access token and retries once after refreshing the token. When a
 * request has not opted out and tokens exist, it reads the current access token at subscription
 * time, fails early if the refresh token has expired, sets the Authorization header and performs
 * the request. A token error triggers one refresh through TokenManager and then resubscribes from
 * the start, so the refreshed token is read again. The static activity is handed to
 * RxUtils.transformer, so setActivity must be called before intercepting.
 */
package app.net;

import io.reactivex.functions.Function;

import android.text.TextUtils;
import android.util.Log;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.interceptor.RequestInterceptor;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.base.BaseActivity;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;

import app.rx.RxUtils;

import app.util.TokenManager;
import com.brivatia.pgymanager.constants.HttpConstant;

public class TokenInterceptor implements RequestInterceptor {
    public static final String TAG = "TokenInterceptor";
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    public volatile static TokenInterceptor instance;

    /**
     * Shared by every request; the last value set is used by all later intercept calls.
     */
    public static BaseActivity activity;

    public static TokenInterceptor getInstance() {
        if (instance == null) {
            synchronized (TokenInterceptor.class) {
                if (instance == null) {
                    instance = new TokenInterceptor();
                }
            }
        }
        return instance;
    }

    public static void setActivity(BaseActivity activity) {
        TokenInterceptor.activity = activity;
    }

    @Override
    public <T> Flowable<T> intercept(RequestBean<T> requestBean) {
        if (shouldIntercept(requestBean)) {
            // Deferred so the token is read again on every subscription, including each retry,
            // instead of once when the chain is built.
            return Flowable.defer(
                            () -> getAccessToken())
                    .flatMap(token -> requestWithToken(requestBean, token))
                    .retryWhen(new Function<Flowable<Throwable>, Publisher<String>>() {
                        // A new Function is created per intercept call, so this counter limits
                        // each request to one refresh.
                        public int retryCount = 0;

                        @Override
                        public Publisher<String> apply(Flowable<Throwable> throwableObservable) {
                            return throwableObservable
                                    .flatMap(throwable -> handleError(requestBean, throwable));
                        }

                        // Retries once after refreshing the token when the error is a token error
                        private Publisher handleError(RequestBean requestBean, Throwable throwable) throws Exception {
                            Log.i(TokenInterceptor.getTag(), "请求出错  " + throwable + "retryCount" + retryCount + "requestUrl" + requestBean.getRequestUrl());
                            // Example: on the first token error, retryCount goes from 0 to 1 and a
                            // refresh runs; if the retried request fails again, retryCount is 1
                            // and the error is passed on.
                            if (retryCount > 0) {
                                return Flowable.error(throwable);

                            } else if (RxUtils.isTokenError(throwable)) {
                                retryCount++;
                                // When the refresh publisher emits, retryWhen resubscribes to the
                                // deferred chain, which reads the new token.
                                return TokenManager.getInstance().requestToken();
                            } else {
                                return Flowable.error(throwable);
                            }
                        }
                    })
                    .compose(RxUtils.transformer(activity));
        }
        // Requests that opted out, or sent while no tokens are held, go out with no header, no
        // retry and no transformer.
        return HttpRequestUtils.doRealRequest(requestBean);
    }

    public static String getTag() {
        return TAG;
    }

    public static <T> boolean shouldIntercept(RequestBean<T> requestBean) {
        return !requestBean.isAbortRequestInterceptor() && TokenManager.getInstance().hasTokens();
    }

    public static Publisher requestWithToken(RequestBean requestBean, String token) throws Exception {
        return doRequestWithToken(token, requestBean);
    }

    public static Publisher<String> getAccessToken() throws Exception {
        return Flowable.just(TokenManager.getInstance().getAccessToken());
    }


    public static <T> Flowable<T> doRequestWithToken(String token, RequestBean<T> requestBean) {
        // With an expired refresh token the request is not sent; an UNAUTHORIZED error is returned
        // at once.
        if (TokenManager.getInstance().isRefreshExpired()) {
            return Flowable.error(new ApiException(HttpConstant.UNAUTHORIZED, "REFRESH_TOKEN_ERROR"));
        }

        // A null or empty token sends the request without an Authorization header.
        if (!TextUtils.isEmpty(token)) {
            requestBean.header("Authorization", "Bearer " + token);
        }

        return HttpRequestUtils.doRealRequest(requestBean);

    }

}
