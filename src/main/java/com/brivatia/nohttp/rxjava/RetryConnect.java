package com.brivatia.nohttp.rxjava;

import a7.e_2;

import java.util.concurrent.TimeUnit;

import p8.a_2;

import v6.d_2;

public class RetryConnect implements e_2<d_2<? extends Throwable>, a_2<?>> {
    private int mCurrentRetryCount = 0;
    private final int mMaxRetryCount;
    private final long mDelayMilliSeconds;

    /**
     * 重试次数捕捉
     *
     * @param maxRetryCount      最大重试次数
     * @param delayMilliSeconds  每次重试间隔时长（毫秒值）
     */
    public RetryConnect(int maxRetryCount, long delayMilliSeconds) {
        this.mMaxRetryCount = maxRetryCount;
        this.mDelayMilliSeconds = delayMilliSeconds;
    }

    /**
     * The counter is never reset, so one instance covers a single retry sequence. With
     * maxRetryCount 3, the first two failures wait delayMilliSeconds each and the third passes the
     * throwable on.
     */
    @Override
    public a_2<?> apply(d_2<? extends Throwable> throwableObservable) {
        return throwableObservable.m(throwable -> {
            if (++mCurrentRetryCount < mMaxRetryCount) {
                return d_2.F(mDelayMilliSeconds, TimeUnit.MILLISECONDS);
            }
            return d_2.k(throwable);
        });
    }
}
