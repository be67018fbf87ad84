/*
 * Callbacks that DownloadHelperParse registers to cancel or install a download by its id.
 */
package com.brivatia.pgymanager.download;

public interface DownloadManagerListener {
    void onInstall(int downloadId);

    void onCancel(int downloadId);
}
