package com.brivatia.nohttp.rxjava;

import android.util.Log;

import v6.d_2;
import v6.h;

import x6.a_2;

import y6.b_2;

public class Subscribe {

    public static <T> h<T, T> switchSchedulers() {
        return observable -> observable.D(q7.a_2.b())
                .I(q7.a_2.b())
                .r(a_2.a());
    }
    /**
     * Null or empty input is a no-op, and null or already disposed entries are skipped, so the
     * null returned by applyDefaultConsumer can be passed here.
     */
    public static void disposable(b_2... disposables){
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
     * Without an explicit onError, failures reach DefaultErrorConsumer, which drops the error
     * details.
     */
    public static <T> b_2 On(d_2<T> observable, a7.d_2<? super T> onSuccess){
       return observable.D(q7.a_2.b())
                .I(q7.a_2.b())
                .r(a_2.a())
               .z(onSuccess,new DefaultErrorConsumer());
       }
    public static <T> b_2 On(d_2<T> observable, a7.d_2<? super T> onSuccess,a7.d_2<? super Throwable> onError){
        return observable.D(q7.a_2.b())
                .I(q7.a_2.b())
                .r(a_2.a())
                .z(onSuccess,onError);
    }
    /**
     * Returns null for a null observable, so callers must null-check before using the result.
     */
    public static <T> b_2 applyDefaultConsumer(d_2<T> observable) {
        if(observable != null){
            return observable.z(
                    s -> Log.i("Result>>>", "s>>>" + s),
                    throwable -> Log.i("Result>>>", "s>>>" + throwable.getMessage())
            );
        }else {
            return null;
        }
    }



}
