/*
 * Moves the camera's image size and pinhole parameters across a Parcel as two ints followed by one
 * four-float array.
 */
package com.huawei.hiarservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Camera image size, focal lengths and principal point, in pixels.
 */
public class HiARCameraIntrinsics implements Parcelable {
    public int width;
    public int height;
    public float fx;
    public float fy;
    public float cx;
    public float cy;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        // The order is fx, fy, cx, cy, and createFromParcel reads indices 0 to 3 in that order, so
        // both sides must change together.
        dest.writeFloatArray(new float[]{fx, fy, cx, cy});
    }

    public static final Creator<HiARCameraIntrinsics> CREATOR = new Creator<HiARCameraIntrinsics>() {
        @Override
        public HiARCameraIntrinsics createFromParcel(Parcel in) {
            HiARCameraIntrinsics intrinsics = new HiARCameraIntrinsics();
            intrinsics.width = in.readInt();
            intrinsics.height = in.readInt();
            // If a null array had been written, createFloatArray would return null and v[0] would
            // throw. writeToParcel always writes four values.
            float[] v = in.createFloatArray();
            intrinsics.fx = v[0];
            intrinsics.fy = v[1];
            intrinsics.cx = v[2];
            intrinsics.cy = v[3];
            return intrinsics;
        }

        @Override
        public HiARCameraIntrinsics[] newArray(int size) {
            return new HiARCameraIntrinsics[size];
        }
    };
}
