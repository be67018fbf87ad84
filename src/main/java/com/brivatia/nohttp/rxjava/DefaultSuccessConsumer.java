/*
 * A consumer that ignores the emitted value and writes only a fixed info log entry.
 */
package com.brivatia.nohttp.rxjava;

import io.reactivex.functions.Consumer;

import android.util.Log;

public class DefaultSuccessConsumer<T> implements Consumer<T> {
    private static String TAG = "DefaultSuccessConsumer";
    @Override
    public void accept(T t) {
        Log.i(TAG,"accept");
    }
}
