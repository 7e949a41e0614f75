/*
 * Wraps a service pose; IDENTITY wraps the service's identity pose and is shared.
 */
package com.huawei.hiar;

import com.huawei.hiarservice.HiARPose;

public class ARPose {
    public static final ARPose IDENTITY = new ARPose(HiARPose.IDENTITY);

    final HiARPose mHiARPose;

    public ARPose(HiARPose hiARPose) {
        mHiARPose = hiARPose;
    }
}
