/*
 * Moves a point cloud across a Parcel as a timestamp, a count and one flat float array, read back
 * in the same order.
 */
package com.huawei.hiarservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Feature points seen by the AR service: x, y, z and confidence for each of numPoints points.
 */
public class HiARPointClouds implements Parcelable {
    public long timestampNs;
    public int numPoints;
    /**
     * Each point takes four floats, so numPoints points use indices 0 to 4 * numPoints - 1. The
     * default is an empty array with numPoints 0.
     */
    public float[] points = new float[0];

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestampNs);
        dest.writeInt(numPoints);
        dest.writeFloatArray(points);
    }

    public static final Creator<HiARPointClouds> CREATOR = new Creator<HiARPointClouds>() {
        @Override
        public HiARPointClouds createFromParcel(Parcel in) {
            HiARPointClouds pointClouds = new HiARPointClouds();
            pointClouds.timestampNs = in.readLong();
            pointClouds.numPoints = in.readInt();
            // createFloatArray returns an array of the length written, or null if null was
            // written.
            pointClouds.points = in.createFloatArray();
            return pointClouds;
        }

        @Override
        public HiARPointClouds[] newArray(int size) {
            return new HiARPointClouds[size];
        }
    };
}
