/*
 * Static helpers that run Flowables with work on the RxJava io scheduler and results on the
 * Android main thread. They also dispose of several subscriptions at once.
 */
package com.brivatia.nohttp.rxjava;

import android.util.Log;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

public class Subscribe {

    /**
     * Meant for compose(). Subscription and unsubscription happen on io, and downstream callbacks
     * run on the main thread.
     */
    public static <T> FlowableTransformer<T, T> switchSchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
    /**
     * Accepts a null or empty array and null entries, and skips any already disposed, so calling
     * it twice does no harm.
     */
    public static void disposable(Disposable... disposables){
        if(disposables==null||disposables.length<=0){
            return;
        }
        for(int i=0;i<disposables.length;i++){
            if(disposables[i]!=null&&!disposables[i].isDisposed()){
                disposables[i].dispose();
            }
        }
       }
    /**
     * Uses the same scheduling as switchSchedulers. Errors are handled only by
     * DefaultErrorConsumer, which logs them.
     */
    public static <T> Disposable On(Flowable<T> observable, io.reactivex.functions.Consumer<? super T> onSuccess){
       return observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
               .subscribe(onSuccess,new DefaultErrorConsumer());
       }
    public static <T> Disposable On(Flowable<T> observable, io.reactivex.functions.Consumer<? super T> onSuccess,io.reactivex.functions.Consumer<? super Throwable> onError){
        return observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess,onError);
    }
    /**
     * Subscribes on whatever schedulers the Flowable already has, logging each item and any error
     * message. A null Flowable returns null, so callers must check for it before disposing.
     */
    public static <T> Disposable applyDefaultConsumer(Flowable<T> observable) {
        if(observable != null){
            return observable.subscribe(
                    s -> Log.i("Result>>>", "s>>>" + s),
                    throwable -> Log.i("Result>>>", "s>>>" + throwable.getMessage())
            );
        }else {
            return null;
        }
    }



}
