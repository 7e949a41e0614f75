/*
 * Carries a plane's id and centre pose over a Parcel, the id first and the pose after, read back
 * by CREATOR in that order.
 */
package com.huawei.hiarservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plane the AR service found, by id and the pose of its centre.
 */
public class HiARPlane implements Parcelable {
    public int id;
    /**
     * Starts as the shared IDENTITY instance. Assigning a new pose is fine, but editing this one's
     * fields would change IDENTITY everywhere.
     */
    public HiARPose centerPose = HiARPose.IDENTITY;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        centerPose.writeToParcel(dest, flags);
    }

    public static final Creator<HiARPlane> CREATOR = new Creator<HiARPlane>() {
        @Override
        public HiARPlane createFromParcel(Parcel in) {
            HiARPlane plane = new HiARPlane();
            plane.id = in.readInt();
            plane.centerPose = HiARPose.CREATOR.createFromParcel(in);
            return plane;
        }

        @Override
        public HiARPlane[] newArray(int size) {
            return new HiARPlane[size];
        }
    };
}
