/*
 * Holds the three modes an app picks for a session. getHiARConfig reads them at call time, so a
 * mode changed later does not reach a config built earlier.
 */
package com.huawei.hiar;

import com.huawei.hiarservice.HiARConfig;

/**
 * Lighting, plane finding and update modes of an AR session.
 */
public class ARConfig {
    public enum LightingMode {
        DISABLED, AMBIENT_INTENSITY
    }

    public enum PlaneFindingMode {
        DISABLED, HORIZONTAL
    }

    public enum UpdateMode {
        BLOCKING, LATEST_CAMERA_IMAGE
    }

    /**
     * The defaults cross to the service as 1, 1 and 0.
     */
    private LightingMode mLightingMode = LightingMode.AMBIENT_INTENSITY;
    private PlaneFindingMode mPlaneFindingMode = PlaneFindingMode.HORIZONTAL;
    private UpdateMode mUpdateMode = UpdateMode.BLOCKING;

    public LightingMode getLightingMode() {
        return mLightingMode;
    }

    public void setLightingMode(LightingMode lightingMode) {
        mLightingMode = lightingMode;
    }

    public PlaneFindingMode getPlaneFindingMode() {
        return mPlaneFindingMode;
    }

    public void setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        mPlaneFindingMode = planeFindingMode;
    }

    public UpdateMode getUpdateMode() {
        return mUpdateMode;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        mUpdateMode = updateMode;
    }

    /**
     * The config as the service takes it, each mode as its ordinal.
     */
    HiARConfig getHiARConfig() {
        HiARConfig config = new HiARConfig();
        // The service sees only ordinals, so reordering or inserting enum constants changes the
        // number sent; LATEST_CAMERA_IMAGE goes as 1, for example. A mode set to null throws
        // NullPointerException here.
        config.putInt("lightingMode", mLightingMode.ordinal());
        config.putInt("planeFindingMode", mPlaneFindingMode.ordinal());
        config.putInt("updateMode", mUpdateMode.ordinal());
        return config;
    }
}
