package com.reyun.solar.engine.utils.store;

import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /**
     * Builds the attribution result handed to listeners from the server's data object: a copy of
     * its fields.
     *
     * @return the result, or null when data can't be read as one
     */
    public static JSONObject analysisAttrResult(JSONObject data) {
        // Null and empty objects both give null, never an empty result.
        if (data == null || data.length() == 0) {
            return null;
        }
        try {
            // Parsing the text builds a deep copy, so later changes to data don't reach the
            // listeners.
            return new JSONObject(data.toString());
        } catch (Exception e) {
            SolarEngineLogger.error("Util", "analysisAttrResult", e);
            return null;
        }
    }
}
