/*
 * Static helpers that read and write the se_remote_config and se_shunt tables through a
 * SeDbHelper, scoping every query, insert and delete to the current process name. Each database
 * method gets the database from getDatabase, wraps its work in a transaction, logs and swallows
 * any exception, and ends the transaction in finally. findOne, isReportShuntEvent and
 * findRemoteConfigInfos return a Cursor left open for the caller. checkCursorAvailable places such
 * a cursor on its first row, and the two parse methods then map rows to RemoteConfigInfo.
 * createRemoteConfigContentValues builds the row that rcServerInsert stores, replacing any row of
 * the same name.
 */
package com.reyun.solar.engine.remoteconfig.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.ArrayList;
import java.util.List;

public class SQLiteUtils {

    private static final String TAG = "SQLiteUtils";

    // region utils

    private static SQLiteDatabase getDatabase(SeDbHelper helper) {
        // A null helper, or any failure opening the database, yields null instead of throwing.
        if (helper == null) {
            return null;
        }
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getTableSize", e);
        }
        return db;
    }

    public static boolean checkCursorAvailable(Cursor cursor) {
        try {
            // Short-circuits so a null or empty cursor is never moved; on success the cursor is
            // left on its first row, which is exactly where parseRemoteConfigInfos starts reading.
            // Any exception counts as unavailable.
            return cursor != null && cursor.getCount() > 0 && cursor.moveToFirst();
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "checkCursorAvailable", e);
            return false;
        }
    }

    // endregion

    // region connect db

    /**
     * remote config
     */
    public static ContentValues createRemoteConfigContentValues(RemoteConfigInfo remoteConfigInfo) {
        ContentValues values = new ContentValues();
        try {
            // A null info gives an empty ContentValues, not null.
            if (remoteConfigInfo == null) {
                return values;
            }
            values.put("name", remoteConfigInfo.name);
            values.put("type", remoteConfigInfo.type);
            // The value is stored as text via String.valueOf, and both parse methods read it back
            // with getString, so non-string values return as their text form.
            values.put("value", String.valueOf(remoteConfigInfo.value));
            values.put("source", remoteConfigInfo.source);
            values.put("data_status", remoteConfigInfo.data_status);
            // tms records when these values were built, not when they are written;
            // findRemoteConfigInfos orders rows by it, oldest first.
            values.put("tms", System.currentTimeMillis());
            values.put("subject_name", remoteConfigInfo.subject_name);
            values.put("subject_value", remoteConfigInfo.subject_value);
            values.put("group_id", remoteConfigInfo.group_id);
            values.put("entity_id", remoteConfigInfo.entity_id);
            // process is not set here; rcServerInsert adds it just before inserting.
            values.put("status", remoteConfigInfo.status);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "createRemoteConfigContentValues", e);
        }
        return values;
    }

    public static Cursor findOne(SeDbHelper helper, String name) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(helper);
        if (SolarEngineUtils.isDatabaseUnAvailable(db)) {
            return null;
        }
        try {
            SolarEngineUtils.beginTransaction(db);
            // Matching on process as well as name means each process only finds rows stored under
            // its own process name.
            String where = "name = ? and process = ?";
            String sql = "SELECT * FROM se_remote_config WHERE " + where;
            cursor = db.rawQuery(sql, new String[]{name, SolarEngine.getInstance().getProcessName()}, null);
            SolarEngineUtils.transactionSuccess(db);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "findOne", e);
        } finally {
            SolarEngineUtils.endTransaction(db);
        }
        // The cursor is returned open and not yet positioned; null means the database was
        // unavailable or the query failed.
        return cursor;
    }

    public static void insertShunt(SeDbHelper helper, ContentValues values) {
        SQLiteDatabase db = getDatabase(helper);
        if (SolarEngineUtils.isDatabaseUnAvailable(db)) {
            return;
        }
        try {
            SolarEngineUtils.beginTransaction(db);
            // Adds process to the caller's ContentValues, so the object passed in is changed by
            // this call.
            values.put("process", SolarEngine.getInstance().getProcessName());
            db.insert("se_shunt", null, values);
            SolarEngineUtils.transactionSuccess(db);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "insertShunt", e);
        } finally {
            SolarEngineUtils.endTransaction(db);
        }
    }

    public static Cursor isReportShuntEvent(SeDbHelper helper, String subjectId, String groupId, String entityId, String appkey) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(helper);
        if (SolarEngineUtils.isDatabaseUnAvailable(db)) {
            return null;
        }
        try {
            SolarEngineUtils.beginTransaction(db);
            String where = "subjectId = ? AND groupId = ? AND entityId = ? AND appkey = ? AND process = ?";
            // count(*) always yields exactly one row, holding 0 when nothing matches, so the
            // answer is the value in column 0, not whether rows exist; a shunt stored once for
            // these ids gives 1.
            String sql = "SELECT count(*) FROM se_shunt WHERE " + where;
            cursor = db.rawQuery(sql, new String[]{subjectId, groupId, entityId, appkey, SolarEngine.getInstance().getProcessName()}, null);
            SolarEngineUtils.transactionSuccess(db);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "isReportShuntEvent", e);
        } finally {
            SolarEngineUtils.endTransaction(db);
        }
        return cursor;
    }

    public static void rcRemoveAll(SeDbHelper helper) {
        SQLiteDatabase db = getDatabase(helper);
        if (SolarEngineUtils.isDatabaseUnAvailable(db)) {
            return;
        }
        try {
            SolarEngineUtils.beginTransaction(db);
            // Clears only this process's remote config rows; rows stored under other process names
            // stay.
            String sql = "delete from se_remote_config where process = ?";
            db.execSQL(sql, new String[]{SolarEngine.getInstance().getProcessName()});
            SolarEngineUtils.transactionSuccess(db);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcRemoveAll", e);
        } finally {
            SolarEngineUtils.endTransaction(db);
        }
    }

    public static Cursor findRemoteConfigInfos(SeDbHelper helper) {
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase(helper);
        if (SolarEngineUtils.isDatabaseUnAvailable(db)) {
            return null;
        }
        try {
            SolarEngineUtils.beginTransaction(db);
            String sql = "SELECT * FROM se_remote_config WHERE " +
                    "process = ? ORDER BY tms ASC";
            // Rows come back oldest first by tms, the build time set in
            // createRemoteConfigContentValues.
            cursor = db.rawQuery(sql, new String[]{SolarEngine.getInstance().getProcessName()}, null);
            SolarEngineUtils.transactionSuccess(db);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "findRemoteConfigInfos", e);
        } finally {
            SolarEngineUtils.endTransaction(db);
        }
        return cursor;
    }

    public static List<RemoteConfigInfo> parseRemoteConfigInfos(Cursor cursor) {
        List<RemoteConfigInfo> remoteConfigInfoList = new ArrayList<>();
        try {
            // The do-while reads the current row before advancing, so the cursor must already sit
            // on a valid row, as checkCursorAvailable leaves it; a fresh cursor still before its
            // first row fails on the first read and yields an empty list. After a mid-loop error,
            // the rows parsed before it are kept. A null cursor also gives an empty list, and the
            // cursor is never closed here.
            do {
                RemoteConfigInfo remoteConfigInfo = new RemoteConfigInfo();
                remoteConfigInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                remoteConfigInfo.data_status = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
                remoteConfigInfo.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                remoteConfigInfo.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                remoteConfigInfo.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));

                remoteConfigInfo.subject_name = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));
                remoteConfigInfo.subject_value = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));
                remoteConfigInfo.group_id = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
                remoteConfigInfo.entity_id = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                remoteConfigInfo.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                remoteConfigInfoList.add(remoteConfigInfo);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "parseRemoteConfigInfo", e);
        }
        return remoteConfigInfoList;
    }

    public static RemoteConfigInfo parseRemoteConfigInfo(Cursor cursor) {
        // Reads only the row the cursor is on; if a column is missing or a read fails, the partly
        // filled object is returned rather than null.
        RemoteConfigInfo remoteConfigInfo = new RemoteConfigInfo();
        try {
            remoteConfigInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            remoteConfigInfo.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            remoteConfigInfo.data_status = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
            remoteConfigInfo.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            remoteConfigInfo.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));

            remoteConfigInfo.subject_name = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));
            remoteConfigInfo.subject_value = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));
            remoteConfigInfo.group_id = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
            remoteConfigInfo.entity_id = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
            remoteConfigInfo.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "parseRemoteConfigInfo", e);
        }

        return remoteConfigInfo;
    }

    public static void rcServerInsert(SeDbHelper helper, ContentValues created) {
        Cursor cursor = null;
        // Replaces by name for this process: every existing row with the same name and process is
        // deleted and the new one inserted within one transaction. Example: with an old row named
        // a for process p, storing name a gives a single row a/p holding the new value and tms.
        if (created == null) {
            return;
        }
        SQLiteDatabase db = getDatabase(helper);
        if (SolarEngineUtils.isDatabaseUnAvailable(db)) {
            return;
        }
        try {
            SolarEngineUtils.beginTransaction(db);

            String selectSql = "select * from se_remote_config where name = ? and process = ?";
            cursor = db.rawQuery(selectSql, new String[]{created.getAsString("name"), SolarEngine.getInstance().getProcessName()});
            if (cursor != null) {
                // moveToNext does not change getCount, so the delete runs whenever at least one
                // row matches and removes every match, not just the first.
                cursor.moveToNext();
                // replace any existing row with the same name for this process
                if (cursor.getCount() > 0) {
                    String deleteSql = "delete from se_remote_config where name = ? and process = ?";
                    db.execSQL(deleteSql, new String[]{created.getAsString("name"), SolarEngine.getInstance().getProcessName()});
                }
                // process is written into the caller's ContentValues, changing the object passed
                // in.
                created.put("process", SolarEngine.getInstance().getProcessName());
                db.insert("se_remote_config", null, created);
            }
            SolarEngineUtils.transactionSuccess(db);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcServerInsert", e);
        } finally {
            SolarEngineUtils.endTransaction(db);
            // The cursor opened for the existence check is closed here after the transaction ends,
            // since nothing is handed back to the caller.
            SolarEngineUtils.closeCursor(cursor);
        }
    }

    // endregion
}
