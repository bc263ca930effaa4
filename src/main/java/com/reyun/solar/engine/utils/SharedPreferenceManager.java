/*
 * Process-wide singleton over the SDK's "se_sdk" preferences file. The context is fetched from
 * SolarEngine on every call rather than cached, so the file becomes reachable once SolarEngine
 * holds a context. Until then, reads answer the caller's default and writes are dropped.
 */
package com.reyun.solar.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.reyun.solar.engine.core.SolarEngine;

/**
 * The SDK's own preferences file. Before initialize, reads give the default and writes are dropped.
 */
public final class SharedPreferenceManager {
    private static final SharedPreferenceManager INSTANCE = new SharedPreferenceManager();

    private SharedPreferenceManager() {
    }

    public static SharedPreferenceManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        Context context = SolarEngine.getInstance().getContext();
        // MODE_PRIVATE limits the file to the app's own uid.
        return context == null ? null : context.getSharedPreferences("se_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences preferences = preferences();
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            // apply updates the in-memory copy at once and writes to disk in the background. A
            // read straight after sees the new value, but a process killed before the disk write
            // can lose it.
            preferences.edit().putString(key, value).apply();
        }
    }

    public long getLong(String key, long defaultValue) {
        SharedPreferences preferences = preferences();
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putLong(key, value).apply();
        }
    }
}
