/*
 * Handles the click and swipe-away broadcasts that DownloadService's notifications send. The
 * action tells which kind of event occurred, DOWNLOAD_TYPE carries the notification id and PROCESS
 * carries the progress at build time; missing extras become -1. A cancel always reaches the static
 * listener, while a click reaches it only at progress 100. With no listener set, both events are
 * dropped.
 */
package com.brivatia.pgymanager.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivatia.pgymanager.download.DownloadManagerListener;

/**
 * Broadcast receiver used to receive notification operations.
 */
public class DownloadManagerReceiver extends BroadcastReceiver {
    /**
     * Static and shared by every receiver instance; whoever sets it last receives all events.
     */
    public static DownloadManagerListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int process = intent.getIntExtra("PROCESS", -1);
        int downloadType = intent.getIntExtra("DOWNLOAD_TYPE", -1);
        if ("notification_cancelled".equals(action)) {
            if (listener != null) {
                listener.onCancel(downloadType);
            }
        } else if ("notification_clicked".equals(action) && process == 100) {
            if (listener != null) {
                listener.onInstall(downloadType);
            }
        }
    }

    public static void setListener(DownloadManagerListener listener) {
        DownloadManagerReceiver.listener = listener;
    }
}
