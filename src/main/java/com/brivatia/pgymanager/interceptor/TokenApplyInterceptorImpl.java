/*
 * Wraps outgoing requests. When a refresh token exists, the current access token is attached as a
 * bearer header, and a token error triggers one refresh and a replay of the request. Requests that
 * opt out of interception, or run with no refresh token, go straight to
 * HttpRequestUtils.doRealRequest. One shared instance is used, and setMainContext supplies the
 * activity that the global error handler receives.
 */
package com.brivatia.pgymanager.interceptor;

import android.text.TextUtils;
import android.util.Log;

import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.interceptor.RequestInterceptor;
import com.brivatia.nohttp.request.HttpRequestUtils;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.pgymanager.base.BaseActivity;
import com.brivatia.pgymanager.entity.AppConstant;
import com.brivatia.pgymanager.rxjava.RxUtils;
import com.brivatia.pgymanager.util.RefreshTokenUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

public class TokenApplyInterceptorImpl implements RequestInterceptor {


    private final static String TAG = TokenApplyInterceptorImpl.class.getSimpleName();

    private static BaseActivity mainActivity;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TokenApplyInterceptorImpl instance = null;

    private TokenApplyInterceptorImpl() {


    }

    public static TokenApplyInterceptorImpl getInstance() {
        if (instance == null) {
            synchronized (TokenApplyInterceptorImpl.class) {
                if (instance == null) {
                    instance = new TokenApplyInterceptorImpl();
                }
            }
        }
        return instance;
    }


    public static void setMainContext(BaseActivity mainContextTemp) {
        mainActivity = mainContextTemp;
    }

    @Override
    public <T> Flowable<T> intercept(final RequestBean<T> mRequestBean) {
        if (doRefreshToken(mRequestBean)) {
            // defer reads the access token at each subscription, so the resubscription that
            // retryWhen causes picks up the token saved by the refresh instead of the old one.
            return Flowable.defer(() -> Flowable.just(RefreshTokenUtils.getInstance().getAccessToken()))
                    .flatMap((Function<String, Flowable<T>>) s -> prepareRefreshToken(s, mRequestBean))
                    .retryWhen(new Function<Flowable<Throwable>, Publisher<String>>() {

                        /**
                         * 已重试次数，token出错时只刷新重试一次
                         */
                        private int mRetryCount = 0;

                        @Override
                        public Publisher<String> apply(Flowable<Throwable> flowable) {

                            return flowable.flatMap((Function<Throwable, Publisher<String>>) throwable -> {
                                Log.i(TAG, "请求出错  " + throwable + "retryCount" + mRetryCount + "requestUrl" + mRequestBean.getRequestUrl());

                                // A new retry function is built on every intercept call, so the
                                // count limits this request to one refresh. The first token error
                                // refreshes; any later error, or any error that is not a token
                                // error, passes downstream.
                                if (mRetryCount > 0) {
                                    return Flowable.error(throwable);
                                } else if (RxUtils.isTokenError(throwable)) {
                                    mRetryCount++;
                                    // When this refresh Publisher emits, retryWhen resubscribes
                                    // upstream, which re-runs defer and the request; if the
                                    // refresh errors, that error ends the stream.
                                    return RefreshTokenUtils.getInstance().onRefreshToken();
                                }

                                return Flowable.error(throwable);
                            });


                        }
                    }).compose(RxUtils.handleGlobalError(mainActivity));
        } else {

            return HttpRequestUtils.doRealRequest(mRequestBean);
        }
    }

    /**
     * 做刷新token的部分逻辑处理
     */
    private static <T> Flowable<T> prepareRefreshToken(String s, RequestBean<T> mRequestBean) {
        // An expired token fails at once with a 401-coded ApiException and no request is sent.
        if (RefreshTokenUtils.getInstance().isTokenExpires()) {
            return Flowable.error(new ApiException(AppConstant.AUTHORIZATION_ERROR, AppConstant.REFRESH_TOKEN_ERROR));
        } else {

            // With an empty token the request is still sent, only without the Authorization
            // header.
            if (!TextUtils.isEmpty(s)) {
                mRequestBean.header(AppConstant.HEAD_KEY, AppConstant.HEAD_VALUE + s);
            }
            return HttpRequestUtils.doRealRequest(mRequestBean);
        }

    }


    /**
     * 是否需要刷新Token
     */
    private static <T> boolean doRefreshToken(RequestBean<T> mRequestBean) {
        return !mRequestBean.isAbortRequestInterceptor() && RefreshTokenUtils.getInstance().haveRefreshToken();
    }





}
