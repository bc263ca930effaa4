/*
 * Static helpers that report device and app facts to the SDK: the locale language, Build fields,
 * screen size in pixels, a tablet check, and the host app's version, label, package name and one
 * manifest meta-data value. The package-manager lookups catch any Exception, log it through
 * SolarEngineLogger and answer "" or 0 instead of throwing. The Build and Locale getters return
 * the platform values unchanged.
 */
package com.reyun.solar.engine.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import java.util.Locale;

/**
 * Device and app facts read from Build, Locale, the display metrics and the package manager.
 */
public final class OsUtil {
    /**
     * Passed to SolarEngineLogger.error, which puts it in front of the message and logs everything
     * under its own "SE" tag.
     */
    private static final String TAG = "OsUtil";

    private OsUtil() {
    }

    public static String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOSType() {
        return "android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Raw pixels, not dp, taken from the resources' current display metrics.
     */
    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small
        // through normal and large to xlarge, so ">= LARGE" counts both large and xlarge screens
        // as tablets.
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 requests no extra data. The declared NameNotFoundException is caught by each
        // caller below.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getAppVersionString(Context context) {
        try {
            String versionName = getPackageInfo(context).versionName;
            // versionName is null when the manifest sets none, so null gives the same "" as the
            // failure path.
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getAppVersionString", e);
            return "";
        }
    }

    public static long getAppVersionCode(Context context) {
        try {
            // getLongVersionCode combines versionCodeMajor (high 32 bits) with versionCode (low 32
            // bits). Any failure answers 0.
            return getPackageInfo(context).getLongVersionCode();
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getAppVersionCode", e);
            return 0;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        try {
            // loadLabel resolves the application label to a CharSequence, and String.valueOf turns
            // it into a String.
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getAppName", e);
            return "";
        }
    }

    /**
     * @return the app's manifest meta-data under metaDataKey, or "" when absent
     */
    public static String getAppChannel(Context context, String metaDataKey) {
        try {
            // GET_META_DATA is required. Without it info.metaData is left null and every key would
            // read as "".
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.get returns the raw value whatever its type. A numeric manifest value such as
            // 100 therefore comes back as "100" through String.valueOf, rather than being missed
            // by a typed getString.
            Object channel = metaData == null ? null : metaData.get(metaDataKey);
            return channel == null ? "" : String.valueOf(channel);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getAppChannel", e);
            return "";
        }
    }
}
