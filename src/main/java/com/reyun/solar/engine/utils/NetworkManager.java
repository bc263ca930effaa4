/*
 * Reports the active network's type name for a context, with "NONE" for offline and every failure
 * case.
 */
package com.reyun.solar.engine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkManager {

    private NetworkManager() {
    }

    /**
     * @return the active network's type name ("WIFI", "MOBILE", ...), or "NONE" when offline
     */
    public static String getNetworkConnectionState(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
        } catch (Exception e) {
            // A null context or any system error also ends here, so callers never see an
            // exception.
            SolarEngineLogger.error("NetworkManager", "getNetworkConnectionState", e);
            return "NONE";
        }
    }
}
