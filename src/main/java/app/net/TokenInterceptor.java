package app.net;

import a7.e_2;

import android.text.TextUtils;
import android.util.Log;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.interceptor.RequestInterceptor;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.base.BaseActivity;

import p8.a_2;

import v6.d_2;

import app.rx.RxUtils;

import app.util.TokenManager;

/**
 * Adds a bearer token to requests while tokens are stored, and after a token error refreshes the
 * token and retries at most once.
 */
public class TokenInterceptor implements RequestInterceptor {
    public static final String TAG = "d";
    public volatile static TokenInterceptor instance;

    public static BaseActivity activity;

    /**
     * The volatile field plus the second null check under the lock ensure only one instance is
     * created across threads.
     */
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
    public <T> d_2<T> intercept(RequestBean<T> requestBean) {
        if (shouldIntercept(requestBean)) {
            return d_2.g(
                            () -> getAccessToken())
                    .m(token -> requestWithToken(requestBean, token))
                    .y(new e_2<d_2<Throwable>, a_2<String>>() {
                        // A new counter is made on each intercept call, so each request gets its
                        // own single retry.
                        public int retryCount = 0;

                        @Override
                        public a_2<String> apply(d_2<Throwable> throwableObservable) {
                            return throwableObservable
                                    .m(throwable -> handleError(requestBean, throwable));
                        }

                        // Retries once after refreshing the token when the error is a token error
                        private a_2 handleError(RequestBean requestBean, Throwable throwable) throws Exception {
                            Log.i(TokenInterceptor.getTag(), "请求出错  " + throwable + "retryCount" + retryCount + "requestUrl" + requestBean.getRequestUrl());
                            if (retryCount > 0) {
                                return d_2.k(throwable);

                            } else if (RxUtils.isTokenError(throwable)) {
                                // The counter is raised before the refresh, so a second token
                                // error is passed on instead of refreshing again.
                                retryCount++;
                                return TokenManager.getInstance().requestToken();
                            } else {
                                return d_2.k(throwable);
                            }
                        }
                    })
                    .e(RxUtils.transformer(activity));
        }
        return HttpRequestUtils.doRealRequest(requestBean);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Flagged requests, or any request made while no tokens are stored, skip token handling and go
     * out unchanged.
     */
    public static <T> boolean shouldIntercept(RequestBean<T> requestBean) {
        return !requestBean.isAbortRequestInterceptor() && TokenManager.getInstance().hasTokens();
    }

    public static a_2 requestWithToken(RequestBean requestBean, String token) throws Exception {
        return doRequestWithToken(token, requestBean);
    }

    public static a_2 getAccessToken() throws Exception {
        return d_2.p(TokenManager.getInstance().getAccessToken());
    }


    public static <T> d_2<T> doRequestWithToken(String token, RequestBean<T> requestBean) {
        // An expired refresh token ends the request with a 401 before it is sent.
        if (TokenManager.getInstance().isRefreshExpired()) {
            return d_2.k(new ApiException(401, "REFRESH_TOKEN_ERROR"));
        }

        // A null or empty token sends the request with no Authorization header.
        if (!TextUtils.isEmpty(token)) {
            requestBean.header("Authorization", "Bearer " + token);
        }

        return HttpRequestUtils.doRealRequest(requestBean);

    }

}
