package com.huawei.hiarservice;

parcelable HiARConfig;
