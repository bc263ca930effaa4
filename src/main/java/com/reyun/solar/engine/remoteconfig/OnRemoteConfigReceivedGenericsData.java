/*
 * Receives a remote config value typed as the caller's default.
 */
package com.reyun.solar.engine.remoteconfig;

public interface OnRemoteConfigReceivedGenericsData<V> {
    void onResult(V data);
}
