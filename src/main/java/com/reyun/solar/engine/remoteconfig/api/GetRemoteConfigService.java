/*
 * Every call sends the same composed body, whatever the key; the key only chooses which value the
 * listener is given afterwards. The listeners run on a network thread of the shared queue: on
 * success save runs first and then the answer callback, so the listener reads the new values; on
 * failure the callback reads what was already stored.
 */
package com.reyun.solar.engine.remoteconfig.api;

import com.reyun.solar.engine.attribution.AttributionRequest;
import com.reyun.solar.engine.core.DomainNameManager;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;
import com.reyun.solar.engine.network.toolbox.NetworkStackManager;
import com.reyun.solar.engine.network.toolbox.Volley;
import com.reyun.solar.engine.remoteconfig.OnRemoteConfigReceivedData;
import com.reyun.solar.engine.remoteconfig.OnRemoteConfigReceivedGenericsData;
import com.reyun.solar.engine.remoteconfig.RCFast;
import com.reyun.solar.engine.remoteconfig.RemoteConfigManager;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.remoteconfig.util.RCUtil;
import com.reyun.solar.engine.remoteconfig.util.RemoteConfigDataUtils;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import org.json.JSONObject;

/**
 * Fetches the parameters from the server. An answer is saved (as "reciever_result" and in the
 * table, replacing what was there); then, answered or not, the listener gets what the fast path
 * gives: the stored value, the user's default, or the caller's default.
 */
public class GetRemoteConfigService {
    private static final String TAG = "GetRemoteConfigService";

    public void requestRemoteConfig(String key, OnRemoteConfigReceivedData listener) {
        send(() -> {
            if (listener != null) {
                listener.onResult(RCFast.getInstance().getRemoteConfigValueFromKeyFast(key));
            }
        });
    }

    /**
     * With fetch-all as the key, the whole parameter object is cast to V unchecked; otherwise the
     * typed fast read applies. A null listener skips the read, but the fetch and save still
     * happen.
     */
    @SuppressWarnings("unchecked")
    public <V> void requestRemoteConfig(String key, V defaultValue, OnRemoteConfigReceivedGenericsData<V> listener) {
        send(() -> {
            if (listener == null) {
                return;
            }
            if (RemoteConfigManager.PARAM_KEY_FETCH_ALL.equals(key)) {
                listener.onResult((V) RCFast.getInstance().getRemoteConfigValueFast());
            } else {
                listener.onResult(RCFast.getInstance().getRemoteConfigValueFromKeyFast(key, defaultValue));
            }
        });
    }

    private void send(Runnable answer) {
        AttributionRequest request = new AttributionRequest(RemoteConfigDataUtils.composeBody(),
                (VolleyError error, Request<?> req) -> {
                    SolarEngineLogger.error(TAG, "remote config request failed: " + error.getMessage());
                    answer.run();
                },
                (JSONObject response, Request<?> req) -> {
                    save(response);
                    answer.run();
                });
        request.setHeader(SolarEngineUtils.getRequestHeader());
        // Connection and 5xx errors are retried, unknown hosts are not; with a retry count of 1
        // that is at most two sends, each with a 30000 ms connect and read timeout.
        request.setShouldRetryConnectionErrors(true);
        request.setShouldRetryServerErrors(true);
        request.setNetworkStackManager(new NetworkStackManager.Builder()
                .addNetworkStack(SolarEngineUtils.createHttpStack(DomainNameManager.TYPE_REMOTE_CONFIG, 30000), true)
                .addDefaultStackMaxRetryCount(1)
                .build());
        Volley.newCommonRequestQueue().add(request);
    }

    private void save(JSONObject response) {
        // Only status 0 is accepted; a refused or null answer leaves the stored values unchanged.
        if (response == null || response.optInt("status", -1) != 0) {
            SolarEngineLogger.error(TAG, "remote config answer refused: " + response);
            return;
        }
        SharedPreferenceManager.getInstance().putString("reciever_result", response.toString());
        // The table is cleared before inserting, so an accepted answer with no data leaves it
        // empty, and a parameter the server dropped is gone.
        SeDbManager.getInstance().rcRemoveAll();
        for (RemoteConfigInfo info : RCUtil.getReceiverInfos(response)) {
            SeDbManager.getInstance().rcServerInsert(info);
        }
    }
}
