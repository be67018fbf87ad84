/*
 * Plain holder for the numeric results netstatus, lanstatus and errorcode, together with a string
 * index; it has getters and setters only, with no validation.
 */
package com.brivatia.pgymanager.bean;

/**
 * NetWork Set Result Bean
 */

public class NetWorkResult {

    private int lanstatus;
    private int netstatus;
    private int errorcode;
    private String index;

    /**
     * Leaves the three ints at 0 and index null.
     */
    public NetWorkResult() {
    }

    /**
     * Parameters come in the order netstatus, lanstatus, which is not the field order; callers
     * must follow this signature.
     */
    public NetWorkResult(int netstatus, int lanstatus, int errorcode, String index) {
        this.netstatus = netstatus;
        this.lanstatus = lanstatus;
        this.errorcode = errorcode;
        this.index = index;
    }

    public int getErrorcode() {
        return errorcode;
    }

    public String getIndex() {
        return index;
    }

    public int getLanstatus() {
        return lanstatus;
    }

    public int getNetstatus() {
        return netstatus;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setLanstatus(int lanstatus) {
        this.lanstatus = lanstatus;
    }

    public void setNetstatus(int netstatus) {
        this.netstatus = netstatus;
    }
}
