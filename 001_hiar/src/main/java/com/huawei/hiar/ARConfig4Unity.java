package com.huawei.hiar;

import android.util.Log;

/**
 * This class is configure HiAR session,such as lighting mode,plane finding mode,update mode.
 *
 */
public class ARConfig4Unity {
    private static final String TAG = ARConfig4Unity.class.getSimpleName();

    /**
     * Package-private so ARSession4Unity can pass the wrapped config to ARSession in isSupported
     * and resume.
     */
    ARConfig mConfig;

    public ARConfig4Unity() {
        this.mConfig = new ARConfig();
    }

    /**
     * Create default ARConfig4Unity.
     *
     * @return ARConfig4Unity
     */
    public static ARConfig4Unity createDefaultConfig() {
        return new ARConfig4Unity();
    }

    /**
     * Get the illumination method of ARConfig.
     *
     * @return the LightingMode ordinal{@link ARConfig.LightingMode}
     */
    public int getLightingMode() {
        // Modes cross to Unity as enum ordinals, so each getter's value can be fed back to the
        // matching setter.
        return mConfig.getLightingMode().ordinal();
    }

    /**
     * Set the illumination method of ARConfig.
     *
     * @param lightingMode the LightingMode ordinal{@link ARConfig.LightingMode}
     */
    public void setLightingMode(int lightingMode) {
        // An out-of-range ordinal, e.g. -1 or values().length, falls back to ordinal 1 instead of
        // throwing ArrayIndexOutOfBoundsException.
        if (lightingMode < 0 || lightingMode >= ARConfig.LightingMode.values().length) {
            Log.e(TAG, "setLightingMode: wrong lightMode, set default value");
            lightingMode = 1;
        }

        mConfig.setLightingMode(ARConfig.LightingMode.values()[lightingMode]);
    }

    /**
     * Get plane finding mode.
     *
     * @return the PlaneFindingMode ordinal{@link ARConfig.PlaneFindingMode}
     */
    public int getPlaneFindingMode() {
        return mConfig.getPlaneFindingMode().ordinal();
    }

    /**
     * Set the mode of finding plane.
     *
     * @param planeFindingMode the PlaneFindingMode ordinal{@link ARConfig.PlaneFindingMode}
     */
    public void setPlaneFindingMode(int planeFindingMode) {
        // Same fallback to ordinal 1 as setLightingMode, but nothing is logged.
        if (planeFindingMode < 0 || planeFindingMode >= ARConfig.PlaneFindingMode.values().length) {
            planeFindingMode = 1;
        }

        mConfig.setPlaneFindingMode(ARConfig.PlaneFindingMode.values()[planeFindingMode]);
    }

    /**
     * Get the mode to get camera images.
     *
     * @return the UpdateMode ordinal{@link ARConfig.UpdateMode}
     */
    public int getUpdateMode() {
        return mConfig.getUpdateMode().ordinal();
    }

    /**
     * Set mode to get camera images.
     *
     * @param updateMode the UpdateMode ordinal{@link ARConfig.UpdateMode}.
     */
    public void setUpdateMode(int updateMode) {
        // Here out-of-range input falls back to ordinal 0, unlike the other two setters.
        if (updateMode < 0 || updateMode >= ARConfig.UpdateMode.values().length) {
            Log.e(TAG, "setUpdateMode: wrong updateMode,set default value");
            updateMode = 0;
        }

        mConfig.setUpdateMode(ARConfig.UpdateMode.values()[updateMode]);
    }
}
