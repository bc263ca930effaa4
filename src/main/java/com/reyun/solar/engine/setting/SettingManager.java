package com.reyun.solar.engine.setting;

import android.content.Context;

import com.reyun.solar.engine.core.SolarEngine;

/**
 * The SDK's settings store. No settings download is in this build: a key reads what is saved under
 * it in the "se_settings" preferences, else the default.
 */
public final class SettingManager {
    public static final String SETTINGS_FILE = "se_settings";
    private static final SettingManager INSTANCE = new SettingManager();

    private SettingManager() {
    }

    public static SettingManager getInstance() {
        return INSTANCE;
    }

    public int getInt(String key, int defaultValue) {
        Context context = SolarEngine.getInstance().getContext();
        // Before the SDK has a context, every key reads its default.
        if (context == null) {
            return defaultValue;
        }
        // The value must have been saved as an int; another type under the key throws
        // ClassCastException.
        return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
}
