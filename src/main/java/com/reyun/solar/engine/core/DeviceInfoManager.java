/*
 * Reads the Android ID, the IMEI of either SIM slot and the runtime's user agent. Every method
 * returns an empty string instead of null or an exception.
 */
package com.reyun.solar.engine.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.reyun.solar.engine.utils.SolarEngineLogger;

/**
 * Device identifiers read from the platform. Each is empty where it can't be read.
 */
public class DeviceInfoManager {
    private static final String TAG = "DeviceInfoManager";

    public String getAndroidID(Context context) {
        try {
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidID == null ? "" : androidID;
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getAndroidID", e);
            return "";
        }
    }

    public String getIE(Context context) {
        return getImei(context, 0);
    }

    public String getIE2(Context context) {
        return getImei(context, 1);
    }

    private String getImei(Context context, int slot) {
        // Without READ_PHONE_STATE the method returns "" and never asks the platform. Slot 0
        // serves getIE and slot 1 serves getIE2.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager == null ? null : telephonyManager.getImei(slot);
            return imei == null ? "" : imei;
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getImei", e);
            return "";
        }
    }

    public String getUserAgent() {
        // On Android, the http.agent property holds the runtime's default HTTP user agent; a
        // missing property gives "".
        String userAgent = System.getProperty("http.agent");
        return userAgent == null ? "" : userAgent;
    }
}
