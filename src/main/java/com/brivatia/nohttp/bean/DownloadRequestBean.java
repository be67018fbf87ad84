package com.brivatia.nohttp.bean;

/**
 * A file download: the url, and the folder and name the file is written to. messageWhat names the
 * download in its events and in a cancel.
 */
public class DownloadRequestBean {
    private int messageWhat;
    private String fileName;
    private String fileFolder;
    private String requestUrl;

    public int getMessageWhat() {
        return messageWhat;
    }

    public DownloadRequestBean setMessageWhat(int messageWhat) {
        this.messageWhat = messageWhat;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadRequestBean setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getFileFolder() {
        return fileFolder;
    }

    public DownloadRequestBean setFileFolder(String fileFolder) {
        this.fileFolder = fileFolder;
        return this;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public DownloadRequestBean setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
        return this;
    }
}
