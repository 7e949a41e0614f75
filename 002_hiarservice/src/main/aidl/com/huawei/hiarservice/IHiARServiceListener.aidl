package com.huawei.hiarservice;

import com.huawei.hiarservice.HiARPointClouds;

interface IHiARServiceListener {
    void onPointCloudAvailable(in HiARPointClouds pcs);
}
