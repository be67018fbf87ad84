package com.brivatia.pgymanager.bean;

import java.io.Serializable;

/**
 * A scanned login request, handed to the screen that confirms it.
 */
public class LoginParams implements Serializable {
    private String redirectUrl;
    private String key;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
