/*
 * Holds one Wi-Fi list entry (signal level, encryption flag, SSID, MAC address) and can travel in
 * a Parcel through CREATOR. The Parcel constructor and writeToParcel each handle the four fields
 * in the same sequence: signal, encryption, ssid, macAddress. Reading must follow that sequence
 * because a Parcel has no field names.
 */
package com.brivatia.pgymanager.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * wifi列表信息
 */
public class WiFiInfo implements Parcelable {

    /**
     * singallevel : 信号强度
     */
    private byte singallevel;
    /**
     * encryption : wifi是否加密
     */
    private boolean encryption;
    /**
     * ssid : ssid即wifi名称
     */
    private String ssid;
    private String macAddress;

    public WiFiInfo() {

    }

    public WiFiInfo(byte singallevel, boolean encryption, String ssid, String macAddress) {
        this.singallevel = singallevel;
        this.encryption = encryption;
        this.ssid = ssid;
        this.macAddress = macAddress;
    }

    /**
     * The encryption flag is read as a byte, where any nonzero value means true.
     */
    public WiFiInfo(Parcel in) {
        singallevel = in.readByte();
        encryption = in.readByte() != 0;
        ssid = in.readString();
        macAddress = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray returns an array of nulls of
     * the requested size.
     */
    public static final Creator<WiFiInfo> CREATOR = new Creator<WiFiInfo>() {
        @Override
        public WiFiInfo createFromParcel(Parcel in) {
            return new WiFiInfo(in);
        }

        @Override
        public WiFiInfo[] newArray(int size) {
            return new WiFiInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means there are no file descriptors among the contents.
        return 0;
    }

    public boolean getEncryption() {
        return encryption;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public byte getSingallevel() {
        return singallevel;
    }

    public String getSsid() {
        return ssid;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSingallevel(byte singallevel) {
        this.singallevel = singallevel;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        // The ssid and macAddress values appear in single quotes; a null shows as null.
        return "WiFiInfo{" +
                "singallevel=" + singallevel +
                ", encryption=" + encryption +
                ", ssid='" + ssid + '\'' +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(singallevel);
        // A boolean has no direct Parcel slot here, so it is written as the byte 1 or 0.
        dest.writeByte((byte) (encryption ? 1 : 0));
        dest.writeString(ssid);
        dest.writeString(macAddress);
    }
}
