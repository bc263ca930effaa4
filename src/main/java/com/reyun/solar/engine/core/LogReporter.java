/*
 * Builds one log record as a JSON object through chained with calls, then track stamps it and
 * queues it as an AttributionRequest to the TYPE_LOG address. Both listeners only log, so the
 * caller never learns the outcome.
 */
package com.reyun.solar.engine.core;

import com.reyun.solar.engine.attribution.AttributionRequest;
import com.reyun.solar.engine.network.toolbox.NetworkStackManager;
import com.reyun.solar.engine.network.toolbox.Volley;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import org.json.JSONObject;

/**
 * One record of the SDK's own log: a code and its fields, sent as JSON to the log address. A
 * failed send is logged, not retried.
 */
public final class LogReporter {
    private static final String TAG = "LogReporter";
    private final JSONObject record = new JSONObject();

    private LogReporter(int code) {
        with("code", code);
    }

    public static LogReporter createLogReporter(int code) {
        return new LogReporter(code);
    }

    /**
     * A value that JSONObject refuses, such as a NaN double, is logged and skipped, so the chain
     * goes on.
     */
    public LogReporter with(String key, Object value) {
        try {
            record.put(key, value);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "with " + key, e);
        }
        return this;
    }

    public void track() {
        try {
            // The app key and a millisecond timestamp are added at send time. Calling track again
            // resends the same record with the _ts refreshed.
            with("_appkey", SolarEngine.getInstance().getAppKey()).with("_ts", System.currentTimeMillis());
            AttributionRequest request = new AttributionRequest(record,
                    (error, req) -> SolarEngineLogger.error(TAG, "log send failed: " + error.getMessage()),
                    (response, req) -> SolarEngineLogger.debug(TAG, "log sent: " + response));
            request.setHeader(SolarEngineUtils.getRequestHeader());
            // There is a single HTTP stack for TYPE_LOG with a 30000 ms value.
            request.setNetworkStackManager(new NetworkStackManager.Builder()
                    .addNetworkStack(SolarEngineUtils.createHttpStack(DomainNameManager.TYPE_LOG, 30000), true)
                    .build());
            Volley.newCommonRequestQueue().add(request);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "track", e);
        }
    }
}
