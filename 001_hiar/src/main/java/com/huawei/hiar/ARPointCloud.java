/*
 * Wraps one frame's service point cloud; the field is set once.
 */
package com.huawei.hiar;

import com.huawei.hiarservice.HiARPointClouds;

public class ARPointCloud {
    final HiARPointClouds mHiARPointClouds;

    ARPointCloud(HiARPointClouds hiARPointClouds) {
        mHiARPointClouds = hiARPointClouds;
    }
}
