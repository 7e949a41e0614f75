package com.huawei.hiarservice;

parcelable HiARPointClouds;
