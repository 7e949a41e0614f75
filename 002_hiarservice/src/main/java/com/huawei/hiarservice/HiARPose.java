package com.huawei.hiarservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rigid transform: rotation by the unit quaternion (qx, qy, qz, qw), then translation by
 * (tx, ty, tz). statusCode 1 means the pose is being tracked.
 */
public class HiARPose implements Parcelable {
    public static final HiARPose IDENTITY = makeTranslation(0.0f, 0.0f, 0.0f);

    public float tx;
    public float ty;
    public float tz;
    public float qx;
    public float qy;
    public float qz;
    public float qw;
    public int statusCode;

    private HiARPose(float tx, float ty, float tz, float qx, float qy, float qz, float qw) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        this.qx = qx;
        this.qy = qy;
        this.qz = qz;
        this.qw = qw;
    }

    public static HiARPose makeRotation(float qx, float qy, float qz, float qw) {
        return new HiARPose(0.0f, 0.0f, 0.0f, qx, qy, qz, qw);
    }

    public static HiARPose makeTranslation(float x, float y, float z) {
        return new HiARPose(x, y, z, 0.0f, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Returns this * that: a point is moved by that first, then by this.
     */
    public HiARPose compose(HiARPose that) {
        float[] t = {that.tx, that.ty, that.tz};
        transformPoint(t, 0, t, 0);
        return new HiARPose(t[0], t[1], t[2],
                qw * that.qx + qx * that.qw + qy * that.qz - qz * that.qy,
                qw * that.qy - qx * that.qz + qy * that.qw + qz * that.qx,
                qw * that.qz + qx * that.qy - qy * that.qx + qz * that.qw,
                qw * that.qw - qx * that.qx - qy * that.qy - qz * that.qz);
    }

    public HiARPose inverse() {
        HiARPose rotation = makeRotation(-qx, -qy, -qz, qw);
        float[] t = {-tx, -ty, -tz};
        rotation.transformPoint(t, 0, t, 0);
        rotation.tx = t[0];
        rotation.ty = t[1];
        rotation.tz = t[2];
        return rotation;
    }

    /**
     * Rotates the point at in[inOffset..inOffset+2], then translates it, into out at outOffset.
     */
    public void transformPoint(float[] in, int inOffset, float[] out, int outOffset) {
        float x = in[inOffset];
        float y = in[inOffset + 1];
        float z = in[inOffset + 2];
        // v' = v + qw * c + q x c, with c = 2 * (q x v).
        float cx = 2.0f * (qy * z - qz * y);
        float cy = 2.0f * (qz * x - qx * z);
        float cz = 2.0f * (qx * y - qy * x);
        out[outOffset] = x + qw * cx + qy * cz - qz * cy + tx;
        out[outOffset + 1] = y + qw * cy + qz * cx - qx * cz + ty;
        out[outOffset + 2] = z + qw * cz + qx * cy - qy * cx + tz;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(new float[]{tx, ty, tz, qx, qy, qz, qw});
        dest.writeInt(statusCode);
    }

    public static final Creator<HiARPose> CREATOR = new Creator<HiARPose>() {
        @Override
        public HiARPose createFromParcel(Parcel in) {
            float[] v = in.createFloatArray();
            HiARPose pose = new HiARPose(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
            pose.statusCode = in.readInt();
            return pose;
        }

        @Override
        public HiARPose[] newArray(int size) {
            return new HiARPose[size];
        }
    };
}
