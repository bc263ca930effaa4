package com.reyun.solar.engine.attribution;

import org.json.JSONObject;

/**
 * The request of UA and RE attribution.
 */
public class SeparatedAttributionRequest extends AttributionRequest {

    /**
     * Behaves exactly as AttributionRequest; only the type differs.
     */
    public SeparatedAttributionRequest(JSONObject body, ErrorListener errorListener, Listener<JSONObject> listener) {
        super(body, errorListener, listener);
    }
}
