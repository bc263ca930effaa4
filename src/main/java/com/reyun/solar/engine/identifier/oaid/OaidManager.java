package com.reyun.solar.engine.identifier.oaid;

/**
 * The OAID is read from an OEM identifier service. This build has no such service to ask, so the
 * OAID is always empty and the request bodies leave it out.
 */
public final class OaidManager {
    private static final OaidManager INSTANCE = new OaidManager();

    private OaidManager() {
    }

    public static OaidManager getInstance() {
        return INSTANCE;
    }

    /**
     * Always "", whatever the device.
     */
    public String getOaid() {
        return "";
    }
}
