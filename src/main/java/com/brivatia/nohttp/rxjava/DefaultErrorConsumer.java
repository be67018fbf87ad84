package com.brivatia.nohttp.rxjava;

import a7.d_2;

import android.util.Log;

/**
 * Logs only a fixed tag and text; the throwable's message and stack trace are not written
 * anywhere.
 */
public class DefaultErrorConsumer implements d_2<Throwable> {
    private static String TAG = "DefaultErrorConsumer";
    @Override
    public void accept(Throwable s) {
        Log.i(TAG,"accept");
    }
}
