/*
 * STAND-IN: a small working replacement for the SDK maker's separate Meta install-referrer plugin,
 * which is not part of this repository and may not be fetched. Written from its callers: it reads
 * the Facebook app id from the app's manifest meta-data, asks the Facebook app's
 * InstallReferrerProvider for that id's row and answers its columns as JSON.
 */
package com.reyun.plugin.meta;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/**
 * The shared instance answers on the caller's thread. The listener gets a failure when the app id
 * is missing or empty, when the provider gives no cursor or no row, or when the read throws.
 * Otherwise it gets the first row's three columns as JSON, which are logged first when debug is
 * set.
 */
public final class MetaInstallReferrerManager {
    private static final String TAG = "MetaInstallReferrer";
    private static final String APP_ID_KEY = "com.facebook.sdk.ApplicationId";
    private static final String PROVIDER = "content://com.facebook.katana.provider.InstallReferrerProvider/";
    private static final String[] COLUMNS = {"install_referrer", "is_ct", "actual_timestamp"};
    private static final MetaInstallReferrerManager INSTANCE = new MetaInstallReferrerManager();

    private MetaInstallReferrerManager() {
    }

    public static MetaInstallReferrerManager getInstance() {
        return INSTANCE;
    }

    public void getMetaInstallReferrer(Context context, String appKey, boolean debug, OnGetMetaInstallReferrerListener listener) {
        String appId;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(APP_ID_KEY);
            appId = value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            appId = "";
        }
        if (appId.isEmpty()) {
            listener.onGetMetaInstallReferrerFailed("no " + APP_ID_KEY + " in the manifest meta-data");
            return;
        }
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(PROVIDER + appId), COLUMNS, null, null, null)) {
            if (cursor == null) {
                listener.onGetMetaInstallReferrerFailed("no Facebook install referrer provider");
                return;
            }
            if (!cursor.moveToFirst()) {
                listener.onGetMetaInstallReferrerFailed("no install referrer for app id " + appId);
                return;
            }
            JSONObject response = new JSONObject();
            response.put("install_referrer", cursor.getString(cursor.getColumnIndexOrThrow("install_referrer")));
            response.put("is_ct", cursor.getInt(cursor.getColumnIndexOrThrow("is_ct")));
            response.put("actual_timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("actual_timestamp")));
            if (debug) {
                Log.d(TAG, "app key " + appKey + " meta install referrer: " + response);
            }
            listener.onGetMetaInstallReferrerSuccesses(response);
        } catch (Exception e) {
            listener.onGetMetaInstallReferrerFailed("install referrer query failed: " + e.getMessage());
        }
    }
}
