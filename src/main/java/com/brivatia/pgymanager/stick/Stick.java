package com.brivatia.pgymanager.stick;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device that LAN discovery (jni/StickManager, native library "kvmdiscover") found. The native
 * side builds it; index is the handle every other native call takes.
 */
public class Stick implements Parcelable {
    public String index;

    public Stick(String index) {
        this.index = index;
    }

    protected Stick(Parcel in) {
        index = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Stick> CREATOR = new Creator<Stick>() {
        @Override
        public Stick createFromParcel(Parcel in) {
            return new Stick(in);
        }

        @Override
        public Stick[] newArray(int size) {
            return new Stick[size];
        }
    };
}
