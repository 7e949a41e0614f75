package com.huawei.hiarservice;

parcelable HiARPose;
