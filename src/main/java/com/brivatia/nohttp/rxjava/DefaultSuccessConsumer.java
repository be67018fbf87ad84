package com.brivatia.nohttp.rxjava;

import a7.d_2;

import android.util.Log;

/**
 * Ignores the received value and logs a fixed line only.
 */
public class DefaultSuccessConsumer<T> implements d_2<T> {
    private static String TAG = "DefaultSuccessConsumer";
    @Override
    public void accept(T t) {
        Log.i(TAG,"accept");
    }
}
