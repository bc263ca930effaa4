package com.reyun.solar.engine.core;

/**
 * The distinct id of this install: the install id that the SDK made and keeps.
 */
public class DistinctIDManager {
    // The id was made by the SDK for this install
    public static final int DISTINCT_ID_TYPE_INSTALL = 1;

    /**
     * Same value as getUUID, which makes and stores the id on its first call.
     */
    public String getDistinctID() {
        return SolarEngine.getInstance().getUUID();
    }

    /**
     * Always the install type; no other kind is returned.
     */
    public int getDistinctIDType() {
        return DISTINCT_ID_TYPE_INSTALL;
    }
}
