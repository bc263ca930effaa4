/*
 * Wraps a SQLite helper as a process-wide singleton that reads and writes two kinds of rows:
 * cached remote config entries and shunt records keyed by subject, group, entity and app key.
 * initDatabase must run first. Until it has stored a non-null context and built the helper, every
 * other method returns early with null, an empty list, false or no write. Remote config calls
 * serialize on one lock and shunt calls on another, so work on one table never waits on the other.
 * Queries close their cursor in a finally block, and exceptions are logged rather than thrown.
 */
package com.reyun.solar.engine.remoteconfig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.ArrayList;
import java.util.List;

public final class SeDbManager {
    private static final String TAG = "SeDbManager";

    /**
     * Guards every read, insert and clear of remote config rows; shunt operations use
     * lockShuntTable instead.
     */
    private static final Object lockRemoteConfigTable=new Object();
    private static final Object lockShuntTable=new Object();

    private Context context;

    private SeDbHelper seDbHelper;

    private SeDbManager() {

    }

    public static SeDbManager getInstance() {
        return ClassHolder.SOLAR_ENGINE_DATABASE_MANAGER;
    }


    /**
     * 根据name从本地数据库中获取远程控制信息
     * @param name 要获取的远程控制信息名
     * @return RemoteConfigInfo
     */
    public RemoteConfigInfo findOne(String name) {
        // A null or empty name returns null without querying, which is the same result as a miss.
        if (this.context == null || this.seDbHelper == null || TextUtils.isEmpty(name)) {
            return null;
        }
        RemoteConfigInfo remoteConfigInfo = null;
        Cursor cursor = null;
        try {
            synchronized(lockRemoteConfigTable) {
                cursor = SQLiteUtils.findOne(this.seDbHelper, name);
                // Returning here still runs the finally block, so the cursor is closed even when
                // it is unusable.
                if (!SQLiteUtils.checkCursorAvailable(cursor)) {
                    return null;
                }
                if (cursor != null) {
                    remoteConfigInfo = SQLiteUtils.parseRemoteConfigInfo(cursor);
                }
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "findOne", e);
        } finally {
            SolarEngineUtils.closeCursor(cursor);
        }
        // Null when nothing matched or when the query or parsing threw.
        return remoteConfigInfo;
    }

    /**
     * 从本地数据库里获取之前缓存的远程控制参数值
     * @return List<RemoteConfigInfo>
     */
    public List<RemoteConfigInfo> findRemoteConfigInfos() {
        if (this.context == null || this.seDbHelper == null) {
            // Before initialisation, callers get an empty list rather than null.
            return new ArrayList<>();
        }
        List<RemoteConfigInfo> remoteConfigInfos = new ArrayList<>();
        Cursor cursor = null;
        try {
            synchronized(lockRemoteConfigTable) {
                cursor = SQLiteUtils.findRemoteConfigInfos(this.seDbHelper);

                if (SQLiteUtils.checkCursorAvailable(cursor)) {
                    // If parsing throws, the list stays the empty one created above, so a failed
                    // read looks like an empty cache.
                    remoteConfigInfos = SQLiteUtils.parseRemoteConfigInfos(cursor);
                }
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "findRemoteConfigInfos", e);
        } finally {
            SolarEngineUtils.closeCursor(cursor);
        }
        return remoteConfigInfos;
    }

    /**
     * 数据库初始化
     */
    public synchronized void initDatabase(Context context) {
        // The context is stored before the null check. A null context therefore replaces any
        // earlier one, and later calls return early. A repeat call with a valid context replaces
        // the helper.
        this.context = context;

        if (Objects.isNull(context)) {
            SolarEngineLogger.error(TAG, "database init failed,context is null");
            return;
        }
        this.seDbHelper = new SeDbHelper(context);
    }


    public void insertShunt(String subjectId,String groupId,String entityId,String appkey){
        if (this.context == null || this.seDbHelper == null) {
            return;
        }
        try {
            // Column names are set explicitly here; an insert failure is logged and the record is
            // simply not stored.
            synchronized (lockShuntTable){
                ContentValues cv = new ContentValues();
                cv.put("subjectId",subjectId);
                cv.put("groupId",groupId);
                cv.put("entityId",entityId);
                cv.put("appkey",appkey);

                SQLiteUtils.insertShunt(this.seDbHelper,cv);
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "insertShunt", e);
        }
    }

    /**
     * Queries for this exact four-value combination and reads the first column of the result row
     * as an int, returning true only when it is above zero; a missing helper, an unusable cursor
     * or an exception all give false.
     */
    public synchronized boolean isReportShuntEvent(String subjectId,String groupId,String entityId,String appkey){
        if (this.context == null || this.seDbHelper == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            synchronized (lockShuntTable){
                cursor = SQLiteUtils.isReportShuntEvent(this.seDbHelper,subjectId,groupId,entityId,appkey);
                if (!SQLiteUtils.checkCursorAvailable(cursor)) {
                    return false;
                }
                if (cursor!=null&&cursor.getInt(0)>0) {
                    return true;
                }
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "isReportShuntEvent", e);
        } finally {
            SolarEngineUtils.closeCursor(cursor);
        }
        return false;
    }


    /**
     * 远程控制SDK数据库清空
     */
    public void rcRemoveAll() {
        if (this.context == null || this.seDbHelper == null) {
            return;
        }
        try {
            // Holding the remote config lock keeps the clear from interleaving with findOne,
            // findRemoteConfigInfos or rcServerInsert.
            synchronized(lockRemoteConfigTable) {
                SQLiteUtils.rcRemoveAll(this.seDbHelper);
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcRemoveAll", e);
        }
    }

    /**
     * 保存远程控制信息
     * @param remoteConfigInfo RemoteConfigInfo
     */
    public void rcServerInsert(RemoteConfigInfo remoteConfigInfo) {
        if (remoteConfigInfo == null || this.context == null || this.seDbHelper == null) {
            return;
        }
        try {
            synchronized(lockRemoteConfigTable) {
                // Conversion to ContentValues happens inside the try, so a conversion error is
                // caught and logged like an insert failure.
                ContentValues cv = SQLiteUtils.createRemoteConfigContentValues(remoteConfigInfo);
                SQLiteUtils.rcServerInsert(this.seDbHelper, cv);
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcServerInsert", e);
        }
    }

    /**
     * Holder idiom: the instance is created when ClassHolder is first initialised through
     * getInstance, and JVM class initialisation makes that happen once across threads.
     */
    public static final class ClassHolder {
        private static final SeDbManager SOLAR_ENGINE_DATABASE_MANAGER = new SeDbManager();

        private ClassHolder() {
        }
    }
}
