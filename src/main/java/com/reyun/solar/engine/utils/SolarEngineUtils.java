/*
 * Shared helpers for the SDK's network and database code. They build a JSON request header, read
 * the socket switch from settings, and create an HTTP or socket stack for a request type from the
 * domain registered for that type. They also wrap SQLite transactions and cursors. The transaction
 * helpers follow SQLite's order: begin, mark success, then end. Only endTransaction checks the
 * state, so it is the one that can sit in a finally block.
 */
package com.reyun.solar.engine.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.reyun.solar.engine.core.DomainNameManager;
import com.reyun.solar.engine.network.toolbox.NetworkStackManager;
import com.reyun.solar.engine.setting.SettingManager;

import java.util.HashMap;
import java.util.Map;

public final class SolarEngineUtils {
    private static final String TAG = "SolarEngineUtils";

    private SolarEngineUtils() {
    }

    /**
     * @return a new mutable map each call, so callers may add their own headers
     */
    public static Map<String, String> getRequestHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        return header;
    }

    /**
     * The socket stack is used only where the "enableSocket" setting is 1; off by default.
     */
    public static boolean isEnableSocket() {
        return SettingManager.getInstance().getInt("enableSocket", 0) == 1;
    }

    public static NetworkStackManager.SolarEngineStack createHttpStack(int type, int timeoutMs) {
        // The type selects the DomainNameManager entry. Both stacks use its path and differ only
        // in the host: getDomainName for HTTP and getDomainNameSocket for the socket.
        DomainNameManager.DomainName domainName = DomainNameManager.getInstance().getDomainName(type);
        return new NetworkStackManager.SolarEngineStack(NetworkStackManager.SolarEngineStack.TYPE_HTTP,
                domainName.getDomainName(), domainName.getPath(), timeoutMs);
    }

    public static NetworkStackManager.SolarEngineStack createSocketStack(int type, int timeoutMs) {
        DomainNameManager.DomainName domainName = DomainNameManager.getInstance().getDomainName(type);
        return new NetworkStackManager.SolarEngineStack(NetworkStackManager.SolarEngineStack.TYPE_SOCKET,
                domainName.getDomainNameSocket(), domainName.getPath(), timeoutMs);
    }

    public static boolean isDatabaseUnAvailable(SQLiteDatabase db) {
        return db == null || !db.isOpen();
    }

    public static void beginTransaction(SQLiteDatabase db) {
        // Neither this nor transactionSuccess checks for null, and a null db throws here.
        // isDatabaseUnAvailable is the check to run first.
        db.beginTransaction();
    }

    public static void transactionSuccess(SQLiteDatabase db) {
        db.setTransactionSuccessful();
    }

    public static void endTransaction(SQLiteDatabase db) {
        try {
            // inTransaction avoids ending a transaction that was never begun, which SQLite
            // rejects. Any error is logged and swallowed, so a call in a finally block can't
            // replace the exception already in flight.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "endTransaction", e);
        }
    }

    public static void closeCursor(Cursor cursor) {
        // The isClosed check makes a second close a no-op.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
