package com.huawei.hiarservice;

parcelable HiARCameraIntrinsics;
