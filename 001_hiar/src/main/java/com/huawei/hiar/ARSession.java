package com.huawei.hiar;

import android.app.Activity;

import com.huawei.hiarservice.HiARAnchor;
import com.huawei.hiarservice.HiARServiceProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An AR session of an activity, run by the AR service through HiARServiceProxy.
 */
public class ARSession {
    protected final Object syncObject = new Object();
    /**
     * Null once the session is stopped.
     */
    protected HiARServiceProxy mHiARSession;
    protected final AtomicBoolean isDisplayRotationChangedCalled = new AtomicBoolean(false);
    protected final ARAnchorManager mAnchorManager = new ARAnchorManager();
    protected ARFrame mLastFrame;
    private final Activity mActivity;

    public ARSession(Activity activity) {
        mActivity = activity;
        mHiARSession = new HiARServiceProxy(activity.getWindowManager().getDefaultDisplay(), activity);
        mLastFrame = new ARFrame().init2InvalidFrame(this);
    }

    public boolean isSupported(ARConfig config) {
        return mHiARSession.isSupported(config.getHiARConfig());
    }

    public void resume(ARConfig config) {
        mHiARSession.resume(config.getHiARConfig());
    }

    public void pause() {
        mHiARSession.pause();
        mLastFrame = mLastFrame.init2InvalidFrame(this);
    }

    /**
     * Pauses the session and unbinds the service; the session cannot be resumed after this.
     */
    public void stop() {
        pause();
        mHiARSession.arUnbindService(mActivity);
        mHiARSession = null;
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        mHiARSession.getProjectionMatrix(dest, offset, near, far);
    }

    public void setDisplayGeometry(float width, float height) {
        isDisplayRotationChangedCalled.set(true);
        mHiARSession.setDisplayGeometry(width, height);
    }

    /**
     * Returns the new anchor, the same object later frames report, or null when the session has
     * not reached the service yet.
     */
    public ARAnchor addAnchor(ARPose pose) {
        HiARAnchor hiARAnchor = mHiARSession.addAnchor(pose.mHiARPose);
        if (hiARAnchor == null) {
            return null;
        }
        return mAnchorManager.updateAnchors(Collections.singletonList(hiARAnchor)).get(0);
    }

    public void removeAnchors(Collection<ARAnchor> anchors) {
        int[] anchorIds = new int[anchors.size()];
        int i = 0;
        for (ARAnchor anchor : anchors) {
            anchorIds[i++] = anchor.mHiARAnchor.id;
        }
        mHiARSession.removeAnchors(anchorIds);
    }
}
