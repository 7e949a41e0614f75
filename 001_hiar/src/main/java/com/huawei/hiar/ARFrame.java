package com.huawei.hiar;

import com.huawei.hiarservice.HiARPointClouds;
import com.huawei.hiarservice.IHiARFrameOperation;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

/**
 * What an AR session saw at one camera frame.
 */
public class ARFrame {
    static final List<ARAnchor> ANCHORS_EMPTY_LIST = Collections.emptyList();
    static final List<ARPlane> PLANES_EMPTY_LIST = Collections.emptyList();

    ARSession mSession;
    IHiARFrameOperation mFrameOperation;
    long mTimestamp;
    ARPose mDisplayPose;
    boolean mViewGeometryChanged;
    ARLightEstimate mLightEstimate;
    ARPointCloud mPointCloud;
    List<ARAnchor> mUpdatedAnchors;
    List<ARPlane> mUpdatedPlanes;
    ARTrackable.TrackingState mTrackingState;
    /**
     * Column-major 4x4 matrix.
     */
    float[] mViewMatrix = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Returns a frame of the session that is not tracking and holds nothing.
     */
    protected ARFrame init2InvalidFrame(ARSession session) {
        ARFrame frame = new ARFrame();
        frame.mSession = session;

        frame.mTimestamp = 0L;

        frame.mDisplayPose = ARPose.IDENTITY;
        frame.mViewGeometryChanged = false;

        frame.mLightEstimate = ARLightEstimate.createInvalid();

        frame.mPointCloud = new ARPointCloud(new HiARPointClouds());
        frame.mUpdatedAnchors = ANCHORS_EMPTY_LIST;
        frame.mUpdatedPlanes = PLANES_EMPTY_LIST;

        frame.mTrackingState = ARTrackable.TrackingState.STOPPED;

        return frame;
    }

    public void getViewMatrix(float[] out, int offset) {
        System.arraycopy(mViewMatrix, 0, out, offset, 16);
    }

    /**
     * Crops and rotates the (u, v) pairs of in for the display, into out.
     */
    public void transformDisplayUvCoords(FloatBuffer in, FloatBuffer out) {
        mSession.mHiARSession.transformDisplayUvCoordinates(in, out);
    }
}
