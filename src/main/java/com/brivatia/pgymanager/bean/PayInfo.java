package com.brivatia.pgymanager.bean;

/**
 * A payment the web page asks for.
 */
public class PayInfo {
    private String sn;
    private String payId;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }
}
