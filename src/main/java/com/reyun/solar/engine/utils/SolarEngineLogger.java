package com.reyun.solar.engine.utils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. Debug mode follows the log level of the "SE" tag.
 */
public final class SolarEngineLogger {
    private static final String TAG = "SE";

    private SolarEngineLogger() {
    }

    /**
     * Log.isLoggable defaults to INFO, so this is false unless the "SE" tag's level has been
     * lowered to DEBUG.
     */
    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        // Every message goes out under "SE", with the caller's tag as a prefix.
        Log.d(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(TAG, tag + ": " + msg, throwable);
    }
}
