package com.huawei.hiarservice;

parcelable HiARFrame;
