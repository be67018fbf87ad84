/*
 * A handler for Flowable.retryWhen. Each upstream error either resubscribes after a fixed delay or
 * is passed on, which ends the retries.
 */
package com.brivatia.nohttp.rxjava;

import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;

public class RetryConnect implements Function<Flowable<? extends Throwable>, Publisher<?>> {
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

    @Override
    public Publisher<?> apply(Flowable<? extends Throwable> throwableObservable) {
        return throwableObservable.flatMap(throwable -> {
            // The counter is kept in the instance and incremented before the check. With
            // maxRetryCount 3, the first two errors retry after the delay and the third is
            // emitted. Errors from every stream that uses this instance add to the same count.
            if (++mCurrentRetryCount < mMaxRetryCount) {
                return Flowable.timer(mDelayMilliSeconds, TimeUnit.MILLISECONDS);
            }
            return Flowable.error(throwable);
        });
    }
}
