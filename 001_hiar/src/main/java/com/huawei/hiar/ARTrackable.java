package com.huawei.hiar;

/**
 * Something the session tracks in the world.
 */
public class ARTrackable {
    public enum TrackingState {
        TRACKING, STOPPED
    }
}
