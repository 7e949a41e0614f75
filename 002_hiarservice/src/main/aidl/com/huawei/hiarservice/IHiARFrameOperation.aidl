package com.huawei.hiarservice;

interface IHiARFrameOperation {
}
