/*
 * Guards remote config inputs: each check returns false and logs an error naming the input when it
 * is null or has no entries, and true otherwise.
 */
package com.reyun.solar.engine.remoteconfig.util;

import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refuses null or empty remote config input, with an error log.
 */
public final class RCCheckUtil {
    private static final String TAG = "RCCheckUtil";

    private RCCheckUtil() {
    }

    public static boolean checkEventProperties(JSONObject eventProperties) {
        return checkNotEmpty(eventProperties == null ? 0 : eventProperties.length(), "eventProperties");
    }

    public static boolean checkUserProperties(JSONObject userProperties) {
        return checkNotEmpty(userProperties == null ? 0 : userProperties.length(), "userProperties");
    }

    public static boolean checkDefaultConfig(JSONArray defaultConfig) {
        return checkNotEmpty(defaultConfig == null ? 0 : defaultConfig.length(), "defaultConfig");
    }

    /**
     * The callers map null to length 0, so both cases take the same branch; for example, an empty
     * JSONArray gives false.
     */
    private static boolean checkNotEmpty(int length, String name) {
        if (length <= 0) {
            SolarEngineLogger.error(TAG, name + " is null or empty");
            return false;
        }
        return true;
    }
}
