package com.huawei.hiarservice;

import android.view.Surface;
import com.huawei.hiarservice.HiARCameraIntrinsics;
import com.huawei.hiarservice.HiARConfig;
import com.huawei.hiarservice.HiARFrame;
import com.huawei.hiarservice.HiARPose;
import com.huawei.hiarservice.IHiARServiceListener;

interface IHiARSession {
    void pause();
    void setBinder(IBinder binder);
    void setConfig(in HiARConfig config);
    void getConfig(out HiARConfig config);
    HiARFrame update(long timestamp);
    int addAnchor(in HiARPose pose);
    void removeAnchor(in int[] anchorIds);
    HiARCameraIntrinsics getCameraIntrinsics(int cameraId, int rotation);
    boolean isSupported(in HiARConfig config);
    void setHiARServiceListener(IHiARServiceListener listener);
    void setPreviewSurface(in Surface surface);
}
