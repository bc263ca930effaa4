package com.reyun.solar.engine.remoteconfig;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.remoteconfig.api.GetRemoteConfigService;

import org.json.JSONObject;

/**
 * Remote config state shared by its calls: the app key and the properties sent in each request.
 */
public final class RCGlobal {
    private static final RCGlobal INSTANCE = new RCGlobal();

    // This build has remote config.
    public boolean isSupportRc = true;
    /**
     * Null until rcInitialize runs, and exposures stored before then carry a null app key.
     */
    private volatile String appKey;
    /**
     * Replaced whole, never merged, and null until set.
     */
    private volatile JSONObject eventProperties;
    private volatile JSONObject userProperties;
    // Nothing in this build sets the custom ids.
    private final JSONObject customIDProperties = null;
    private final JSONObject customIDEventProperties = null;
    private final JSONObject customIDUserProperties = null;

    private RCGlobal() {
    }

    public static RCGlobal getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the app key and fetches every parameter once, so fast fetches see the server's values.
     */
    public void rcInitialize() {
        // Set before the fetch, so anything reading getAppKey after this call sees it.
        appKey = SolarEngine.getInstance().getAppKey();
        // With no listener, the answer is only saved. Nothing reads a value here, so no exposure
        // is reported.
        new GetRemoteConfigService().requestRemoteConfig(RemoteConfigManager.PARAM_KEY_FETCH_ALL, new JSONObject(), null);
    }

    public String getAppKey() {
        return appKey;
    }

    public void setRemoteConfigEventProperties(JSONObject eventProperties) {
        this.eventProperties = eventProperties;
    }

    public void setRemoteConfigUserProperties(JSONObject userProperties) {
        this.userProperties = userProperties;
    }

    public JSONObject getEventProperties() {
        return eventProperties;
    }

    public JSONObject getUserProperties() {
        return userProperties;
    }

    public JSONObject getCustomIDProperties() {
        return customIDProperties;
    }

    public JSONObject getCustomIDEventProperties() {
        return customIDEventProperties;
    }

    public JSONObject getCustomIDUserProperties() {
        return customIDUserProperties;
    }
}
