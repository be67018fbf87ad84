/*
 * Holds a snapshot of the current Wi-Fi state: ssid, the access point's MAC address, the signal,
 * and two byte flags, hasModule and hasConnect. Only the five-argument constructor, plain getters
 * and setters, and toString are provided, so there is no default constructor. The code gives no
 * meaning to particular flag values; it just stores and returns the bytes.
 */
package com.brivatia.pgymanager.bean;

public class WifiStateInfo {

    /**
     * ssid
     */
    private String ssid;
    /**
     * mac address of ap
     */
    private String macAddress;
    /**
     * singal of wifi
     */
    private byte singal;
    /**
     * whether a wifi module is present
     */
    private byte hasModule;
    /**
     * whether it is connected to wifi now
     */
    private byte hasConnect;

    /**
     * The argument order is ssid, macAddress, singal, hasModule, hasConnect; the assignment order
     * inside does not matter.
     */
    public WifiStateInfo(String ssid, String macAddress, byte singal, byte hasModule, byte hasConnect) {
        this.hasModule = hasModule;
        this.hasConnect = hasConnect;
        this.singal = singal;
        this.ssid = ssid;
        this.macAddress = macAddress;
    }

    public byte getHasConnect() {
        return hasConnect;
    }

    public byte getHasModule() {
        return hasModule;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public byte getSingal() {
        return singal;
    }

    public String getSsid() {
        return ssid;
    }

    public void setHasConnect(byte hasConnect) {
        this.hasConnect = hasConnect;
    }

    public void setHasModule(byte hasModule) {
        this.hasModule = hasModule;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSingal(byte singal) {
        this.singal = singal;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        // Prints the flags and signal as numbers and quotes the two strings.
        return "WifiStateInfo{" +
                "ssid='" + ssid + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", singal=" + singal +
                ", hasModule=" + hasModule +
                ", hasConnect=" + hasConnect +
                '}';
    }
}
