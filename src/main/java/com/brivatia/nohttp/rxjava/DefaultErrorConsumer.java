package com.brivatia.nohttp.rxjava;

import io.reactivex.functions.Consumer;

import android.util.Log;

/**
 * Logs the throwable, with its message and stack trace, under a fixed tag.
 */
public class DefaultErrorConsumer implements Consumer<Throwable> {
    private static String TAG = "DefaultErrorConsumer";
    @Override
    public void accept(Throwable s) {
        Log.e(TAG,"accept", s);
    }
}
