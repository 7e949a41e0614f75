package com.huawei.hiar;

import com.huawei.hiarservice.HiARPlane;

public class ARPlane extends ARTrackable {
    /**
     * The plane as the latest frame reported it.
     */
    HiARPlane mHiARPlane;

    ARPlane(HiARPlane hiARPlane) {
        mHiARPlane = hiARPlane;
    }
}
