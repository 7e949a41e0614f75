/*
 * Wraps the service's per-frame planes and anchors in the wrapper types the app holds. Each
 * wrapper is kept under its service id and is pointed at the newest service object on every
 * update.
 */
package com.huawei.hiar;

import com.huawei.hiarservice.HiARAnchor;
import com.huawei.hiarservice.HiARPlane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one ARPlane and one ARAnchor per service id, so a trackable is the same object in every
 * frame that reports it.
 */
class ARAnchorManager {
    private final Map<Integer, ARPlane> mPlanes = new HashMap<>();
    private final Map<Integer, ARAnchor> mAnchors = new HashMap<>();

    List<ARPlane> updatePlanes(List<HiARPlane> hiARPlanes) {
        List<ARPlane> planes = new ArrayList<>();
        for (HiARPlane hiARPlane : hiARPlanes) {
            // computeIfAbsent builds a wrapper only for an id not seen before, seeded by the
            // lambda, so the next line matters only for known ids. A list with an id twice yields
            // the same object twice.
            ARPlane plane = mPlanes.computeIfAbsent(hiARPlane.id, id -> new ARPlane(hiARPlane));
            plane.mHiARPlane = hiARPlane;
            planes.add(plane);
        }
        return planes;
    }

    /**
     * addAnchor also calls this with a one-item list, so a new anchor is registered before any
     * frame lists it.
     */
    List<ARAnchor> updateAnchors(List<HiARAnchor> hiARAnchors) {
        List<ARAnchor> anchors = new ArrayList<>();
        for (HiARAnchor hiARAnchor : hiARAnchors) {
            ARAnchor anchor = mAnchors.computeIfAbsent(hiARAnchor.id, id -> new ARAnchor(hiARAnchor));
            anchor.mHiARAnchor = hiARAnchor;
            anchors.add(anchor);
        }
        return anchors;
    }
}
