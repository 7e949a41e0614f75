package com.huawei.hiar;

import android.app.Activity;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.huawei.hiar.exceptions.ARMissingGlContextException;
import com.huawei.hiar.exceptions.ARSessionPausedException;
import com.huawei.hiar.exceptions.ARTextureNotSetException;
import com.huawei.hiarservice.HiARFrame;
import com.huawei.hiarservice.IHiARFrameOperation;
import com.huawei.hiarservice.exceptions.HiARInternalException;
import com.huawei.hiarservice.exceptions.HiARMissingGlContext;
import com.huawei.hiarservice.exceptions.HiARSessionPausedException;
import com.huawei.hiarservice.exceptions.HiARTextureNotSet;

import java.nio.IntBuffer;

public class ARSession4Unity extends ARSession {
    private String TAG = ARSession4Unity.class.getSimpleName();

    private int mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    /**
     * One shared matrix that getProjectionMatrix overwrites and returns, so callers should copy it
     * before the next call.
     */
    private float[] mProjectionMatrix = new float[16];
    /**
     * Stays 0 until getCameraTextureName runs, and setDisplayGeometry checks this to skip
     * glViewport.
     */
    private int mCameraTextureId = 0;

    /**
     * This function creates an ARSession4Unity for the given activity.
     *
     * @param activity
     */
    public ARSession4Unity(Activity activity) {
        super(activity);
    }

    /**
     * This function gets the projection matrix, if you need to set the far plane and near plane, you can use this function.
     *
     * @param near the near plane dimension.
     * @param far  the far plane dimension.
     * @return mProjectionMatrix.
     */
    public float[] getProjectionMatrix(float near, float far) {
        super.getProjectionMatrix(mProjectionMatrix, 0, near, far);
        return mProjectionMatrix;
    }

    /**
     * This function returned a value apply the configurations loaded to the device for use in its current location and environment.
     *
     * @param config
     * @return the current device support the configurations for use in the current environment.
     */
    public boolean isSupported(ARConfig4Unity config) {
        return super.isSupported(config.mConfig);
    }

    /**
     * This function configures and starts this ARSession instance.
     *
     * @param config
     */
    public void resume(ARConfig4Unity config) {
        super.resume(config.mConfig);
    }

    /**
     * This function creates the camera texture, passes its name to the HiAR session and returns it.
     *
     * @return mCameraTextureId.
     */
    public int getCameraTextureName() {
        // Issues GL calls, so it must run on the thread that owns the GL context. Holding
        // syncObject keeps it from overlapping update4Unity.
        synchronized (syncObject) {
            IntBuffer textures = IntBuffer.allocate(1);
            GLES20.glGenTextures(1, textures);

            int err;
            // The error is only logged, and the texture is still configured and returned.
            if ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.e(TAG, "run() returned: " + err);
            }

            // External OES target, the kind camera streams render into. Edges are clamped,
            // filtering is nearest, then the target is unbound.
            GLES20.glBindTexture(mTextureTarget, textures.get(0));
            GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glBindTexture(mTextureTarget, 0);

            mCameraTextureId = textures.get(0);
            // Without a connected session, the id is only stored and returned.
            if (mHiARSession != null) {
                mHiARSession.setCameraTextureName(mCameraTextureId);
            }
            return mCameraTextureId;
        }
    }

    /**
     * This function sets the viewport once a camera texture exists and passes the display size to the session.
     */
    @Override
    public void setDisplayGeometry(float width, float height) {
        // The viewport is set only once a camera texture exists, but the size is passed on either
        // way. Sizes are truncated, e.g. 1080.7 becomes 1080.
        if (mCameraTextureId != 0) {
            GLES20.glViewport(0, 0, (int) width, (int) height);
        }
        super.setDisplayGeometry(width, height);
    }

    /**
     * This function updates the status of the current ARSession then immediately returns. Applications should generally call this method in the main OpenGL rendering loop,
     * such as the onDrawFrame() function of GLSurfaceView.Renderer.
     *
     * @return ARFrame indicating the new status of the ARSession,
     */
    public ARFrame4Unity update4Unity() {
        synchronized (syncObject) {
            if (mHiARSession != null) {
                try {
                    // A null frame leaves mLastFrame unchanged, so the previous frame is returned
                    // again.
                    HiARFrame hiFrame = mHiARSession.update();
                    if (hiFrame != null) {
                        ARFrame4Unity frame = new ARFrame4Unity();
                        frame.mSession = this;
                        frame.mFrameOperation = IHiARFrameOperation.Stub.asInterface(hiFrame.frmOp.asBinder());
                        frame.mTimestamp = hiFrame.timestamp;

                        // A reported change clears the rotation flag. While the flag is false,
                        // every frame reports mViewGeometryChanged as true.
                        if (hiFrame.viewGeometryChanged) {
                            isDisplayRotationChangedCalled.set(false);
                        }
                        if (!isDisplayRotationChangedCalled.get()) {
                            frame.mViewGeometryChanged = true;
                        } else {
                            frame.mViewGeometryChanged = hiFrame.viewGeometryChanged;
                        }


                        frame.mDisplayPose = new ARPose(hiFrame.displayPose);

                        frame.mLightEstimate = new ARLightEstimate(true, hiFrame.lightEstimate);

                        frame.mPointCloud = new ARPointCloud(hiFrame.pointCloud);

                        frame.mUpdatedPlanes = mAnchorManager.updatePlanes(hiFrame.planes);
                        Log.d(TAG, "update: number of hiarplanes " + hiFrame.planes.size());
                        frame.mUpdatedAnchors = mAnchorManager.updateAnchors(hiFrame.anchors);

                        // Cloned so the frame keeps its own copy of the view matrix.
                        frame.mViewMatrix = hiFrame.viewMatrix.clone();

                        // Only statusCode 1 maps to TRACKING, and every other code reads as
                        // STOPPED.
                        frame.mTrackingState = hiFrame.displayPose.statusCode == 1
                                ? ARTrackable.TrackingState.TRACKING
                                : ARTrackable.TrackingState.STOPPED;


                        mLastFrame = frame;

                    } else {
                        Log.e(TAG, "mSession not ready to update!");
                    }
                } catch (HiARSessionPausedException pausedException) {
                    throw new ARSessionPausedException();
                } catch (HiARMissingGlContext missingGlContext) {
                    throw new ARMissingGlContextException();
                } catch (HiARTextureNotSet textureNotSet) {
                    throw new ARTextureNotSetException();
                } catch (HiARInternalException internalException) {
                    throw new RuntimeException(internalException.getMessage());
                }
            } else {
                // With no session, the last frame is marked STOPPED and returned again.
                mLastFrame.mTrackingState = ARTrackable.TrackingState.STOPPED;
                Log.e(TAG, "mSession not connect!");
            }

            // Returns null when mLastFrame is null or not an ARFrame4Unity.
            if (mLastFrame instanceof ARFrame4Unity) {
                return (ARFrame4Unity) mLastFrame;
            }
            return null;
        }
    }
}
