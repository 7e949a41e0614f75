/*
 * Carries an anchor's id and pose across a Parcel. The id is written first and the pose after it,
 * and CREATOR reads them back in that order.
 */
package com.huawei.hiarservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fixed pose the AR service tracks under an id of its own.
 */
public class HiARAnchor implements Parcelable {
    public int id;
    public HiARPose pose;

    public HiARAnchor(int id, HiARPose pose) {
        this.id = id;
        this.pose = pose;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // A null pose throws here. The reader calls HiARPose's CREATOR directly, so no type marker
        // is written or expected.
        pose.writeToParcel(dest, flags);
    }

    public static final Creator<HiARAnchor> CREATOR = new Creator<HiARAnchor>() {
        @Override
        public HiARAnchor createFromParcel(Parcel in) {
            return new HiARAnchor(in.readInt(), HiARPose.CREATOR.createFromParcel(in));
        }

        @Override
        public HiARAnchor[] newArray(int size) {
            return new HiARAnchor[size];
        }
    };
}
