/*
 * Creates the two tables on first open of "se.db" at version 1: se_remote_config holds each
 * parameter's fields with its experiment details, and se_shunt holds one subject, group, entity
 * and app key per row.
 */
package com.reyun.solar.engine.remoteconfig.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: the remote config parameters and the experiment exposures already reported.
 */
public class SeDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "se.db";
    private static final int DATABASE_VERSION = 1;

    public SeDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE se_remote_config (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type INTEGER,"
                + " value TEXT, source INTEGER, data_status INTEGER, tms INTEGER, subject_name TEXT,"
                + " subject_value TEXT, group_id TEXT, entity_id TEXT, status INTEGER, process TEXT)");
        db.execSQL("CREATE TABLE se_shunt (_id INTEGER PRIMARY KEY AUTOINCREMENT, subjectId TEXT, groupId TEXT,"
                + " entityId TEXT, appkey TEXT, process TEXT)");
    }

    /**
     * Does nothing, so raising DATABASE_VERSION keeps the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far.
    }
}
