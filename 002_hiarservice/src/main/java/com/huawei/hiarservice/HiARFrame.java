/*
 * Carries one service frame over a Parcel, together with an IHiARFrameOperation binder.
 * writeToParcel and the Parcel constructor use one fixed order: binder, timestamp, flag, pose,
 * light, cloud, planes, anchors, matrix. A field added to one must go in the same place in the
 * other.
 */
package com.huawei.hiarservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the AR service. A new HiARFrame is the frame of no camera image yet: identity pose
 * that is not tracked, no point cloud, planes or anchors, identity view matrix.
 */
public class HiARFrame implements Parcelable {
    /**
     * Gives a new frame a live binder to write; on the reading side, asInterface turns the binder
     * read back into an IHiARFrameOperation.
     */
    public IHiARFrameOperation frmOp = new IHiARFrameOperation.Stub() {
    };
    public long timestamp;
    public boolean viewGeometryChanged;
    /**
     * displayPose and pointCloud must be non-null when written, because writeToParcel is called on
     * them directly.
     */
    public HiARPose displayPose = HiARPose.IDENTITY;
    /**
     * Pixel intensity of the camera image.
     */
    public float lightEstimate;
    public HiARPointClouds pointCloud = new HiARPointClouds();
    public List<HiARPlane> planes = new ArrayList<>();
    public List<HiARAnchor> anchors = new ArrayList<>();
    /**
     * Column-major 4x4 matrix.
     */
    public float[] viewMatrix = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};

    public HiARFrame() {
    }

    private HiARFrame(Parcel in) {
        frmOp = IHiARFrameOperation.Stub.asInterface(in.readStrongBinder());
        timestamp = in.readLong();
        // The boolean travels as an int, 1 or 0, matching writeToParcel.
        viewGeometryChanged = in.readInt() != 0;
        displayPose = HiARPose.CREATOR.createFromParcel(in);
        lightEstimate = in.readFloat();
        pointCloud = HiARPointClouds.CREATOR.createFromParcel(in);
        // createTypedArrayList builds each element with the given CREATOR, so the receiver gets
        // new list and element objects.
        planes = in.createTypedArrayList(HiARPlane.CREATOR);
        anchors = in.createTypedArrayList(HiARAnchor.CREATOR);
        viewMatrix = in.createFloatArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(frmOp.asBinder());
        dest.writeLong(timestamp);
        dest.writeInt(viewGeometryChanged ? 1 : 0);
        displayPose.writeToParcel(dest, flags);
        dest.writeFloat(lightEstimate);
        pointCloud.writeToParcel(dest, flags);
        dest.writeTypedList(planes);
        dest.writeTypedList(anchors);
        dest.writeFloatArray(viewMatrix);
    }

    public static final Creator<HiARFrame> CREATOR = new Creator<HiARFrame>() {
        @Override
        public HiARFrame createFromParcel(Parcel in) {
            return new HiARFrame(in);
        }

        @Override
        public HiARFrame[] newArray(int size) {
            return new HiARFrame[size];
        }
    };
}
