package com.huawei.hiarservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

/**
 * Session configuration sent to the AR service, as named values in a Bundle.
 */
public class HiARConfig implements Parcelable {
    private Bundle mValues = new Bundle();

    public void putDouble(String key, double value) {
        mValues.putDouble(key, value);
    }

    public void putInt(String key, int value) {
        mValues.putInt(key, value);
    }

    public int getInt(String key) {
        return mValues.getInt(key);
    }

    public Set<String> keySet() {
        return mValues.keySet();
    }

    /**
     * Fills this config from a reply, as the AIDL "out" parameter of getConfig needs.
     */
    public void readFromParcel(Parcel in) {
        mValues = in.readBundle(HiARConfig.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mValues);
    }

    public static final Creator<HiARConfig> CREATOR = new Creator<HiARConfig>() {
        @Override
        public HiARConfig createFromParcel(Parcel in) {
            HiARConfig config = new HiARConfig();
            config.readFromParcel(in);
            return config;
        }

        @Override
        public HiARConfig[] newArray(int size) {
            return new HiARConfig[size];
        }
    };
}
