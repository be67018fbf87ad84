package com.brivatia.nohttp.rxjava;

import io.reactivex.functions.Consumer;

import android.util.Log;

/**
 * Logs only a fixed tag and text; the throwable's message and stack trace are not written
 * anywhere.
 */
public class DefaultErrorConsumer implements Consumer<Throwable> {
    private static String TAG = "DefaultErrorConsumer";
    @Override
    public void accept(Throwable s) {
        Log.i(TAG,"accept");
    }
}
