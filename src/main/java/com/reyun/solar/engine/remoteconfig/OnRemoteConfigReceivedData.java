/*
 * Receives one remote config value, untyped; it may be null.
 */
package com.reyun.solar.engine.remoteconfig;

public interface OnRemoteConfigReceivedData {
    void onResult(Object data);
}
