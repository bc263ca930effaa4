/*
 * Sends a JSONObject as a UTF-8 body and parses the UTF-8 answer back into a JSONObject for the
 * listener.
 */
package com.reyun.solar.engine.attribution;

import com.reyun.solar.engine.network.Request;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A request of a JSON body whose answer is a JSON object.
 */
public class AttributionRequest extends Request<JSONObject> {
    private final JSONObject body;

    public AttributionRequest(JSONObject body, ErrorListener errorListener, Listener<JSONObject> listener) {
        super(errorListener, listener);
        // A null body is sent as "{}".
        this.body = body == null ? new JSONObject() : body;
    }

    @Override
    public byte[] getBody() {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected JSONObject parseResponse(byte[] data) throws Exception {
        // An answer that is not a JSON object makes this throw.
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
