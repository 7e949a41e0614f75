/*
 * Holds one frame's light reading; createInvalid gives an unusable reading with intensity 0.
 */
package com.huawei.hiar;

public class ARLightEstimate {
    final boolean mValid;
    final float mPixelIntensity;

    ARLightEstimate(boolean valid, float pixelIntensity) {
        mValid = valid;
        mPixelIntensity = pixelIntensity;
    }

    static ARLightEstimate createInvalid() {
        return new ARLightEstimate(false, 0.0f);
    }
}
