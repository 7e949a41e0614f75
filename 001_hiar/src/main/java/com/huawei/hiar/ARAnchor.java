package com.huawei.hiar;

import com.huawei.hiarservice.HiARAnchor;

public class ARAnchor extends ARTrackable {
    /**
     * The anchor as the latest frame reported it.
     */
    HiARAnchor mHiARAnchor;

    ARAnchor(HiARAnchor hiARAnchor) {
        mHiARAnchor = hiARAnchor;
    }
}
