/*
 * Gives ARFrame an interface that returns new float arrays instead of filling caller-supplied
 * buffers. It also builds its placeholder invalid frame as an ARFrame4Unity, so frame objects stay
 * of this subclass.
 */
package com.huawei.hiar;

import android.util.Log;

import com.huawei.hiarservice.HiARPointClouds;

import java.nio.FloatBuffer;

public class ARFrame4Unity extends ARFrame {
    private static final String TAG = ARFrame4Unity.class.getSimpleName();

    @Override
    protected ARFrame init2InvalidFrame(ARSession session) {
        // The placeholder frame has zero timestamp, identity pose, invalid light estimate, empty
        // trackables and STOPPED tracking.
        ARFrame4Unity frame4Unity = new ARFrame4Unity();
        frame4Unity.mSession = session;

        frame4Unity.mTimestamp = 0L;

        frame4Unity.mDisplayPose = ARPose.IDENTITY;
        frame4Unity.mViewGeometryChanged = false;

        frame4Unity.mLightEstimate = ARLightEstimate.createInvalid(); // make INVALID

        frame4Unity.mPointCloud = new ARPointCloud(new HiARPointClouds());
        frame4Unity.mUpdatedAnchors = ANCHORS_EMPTY_LIST;
        frame4Unity.mUpdatedPlanes = PLANES_EMPTY_LIST;

        frame4Unity.mTrackingState = ARTrackable.TrackingState.STOPPED;

        return frame4Unity;
    }

    public float[] getViewMatrix() {
        // A new 16-float array, a 4x4 matrix, is allocated on each call.
        float[] out = new float[16];
        super.getViewMatrix(out, 0);
        return out;
    }

    public float[] transformDisplayUvCoords(float[] in) {
        // Eight floats hold four UV pairs; the superclass writes them into the wrapped buffer,
        // filling this array.
        float[] outUvCoords = new float[8];
        FloatBuffer quadTexCoord = FloatBuffer.wrap(in);
        quadTexCoord.position(0);

        FloatBuffer quadTexCoordTransformed = FloatBuffer.wrap(outUvCoords);
        super.transformDisplayUvCoords(quadTexCoord, quadTexCoordTransformed);

        StringBuilder texCoord = new StringBuilder();
        for (int i = 0; i < quadTexCoordTransformed.remaining(); ++i) {
            texCoord.append(outUvCoords[i] + " ");
        }
        Log.d(TAG, "mQuadTexCoordTransformed : " + texCoord.toString());

        return outUvCoords;

    }
}
