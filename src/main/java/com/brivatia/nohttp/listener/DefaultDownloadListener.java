package com.brivatia.nohttp.listener;

/**
 * Download events; each does nothing unless overridden.
 */
public abstract class DefaultDownloadListener {
    public void onStart(int what, long endOffset, long total) {
    }

    public void onProgress(int what, int progress, long fileCount, long speed) {
    }

    public void onFinish(int what, String filePath) {
    }

    public void onCancel(int what) {
    }

    public void onDownloadError(int what, Exception exception) {
    }
}
