/*
 * Reads remote config values from local stores only: the server table first, then the user-default
 * cache, turning stored text back into its declared type. Reading a stored experiment value
 * inserts an exposure row and sends one log the first time for that subject, group, entity and app
 * key. The single-key, typed and all-parameters reads all go through storedValue, so each can
 * trigger that report.
 */
package com.reyun.solar.engine.remoteconfig;

import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;
import com.reyun.solar.engine.remoteconfig.flow.UserDefaultHelper;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONObject;

/**
 * Answers remote config values without a request: the stored server value, then the user's
 * default, then the caller's. Reading an experiment's value reports its exposure once.
 */
public final class RCFast {
    private static final String TAG = "RCFast";
    private static final RCFast INSTANCE = new RCFast();

    private RCFast() {
    }

    public static RCFast getInstance() {
        return INSTANCE;
    }

    public Object getRemoteConfigValueFromKeyFast(String key) {
        RemoteConfigInfo stored = SeDbManager.getInstance().findOne(key);
        // A stored row wins even when its value converts to null; the user default is then not
        // consulted.
        if (stored != null) {
            return storedValue(stored);
        }
        RemoteConfigInfo userDefault = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(key);
        return userDefault == null ? null : userDefault.value;
    }

    /**
     * @return the value, or defaultValue where there is none or it is of another class
     */
    @SuppressWarnings("unchecked")
    public <V> V getRemoteConfigValueFromKeyFast(String key, V defaultValue) {
        Object value = getRemoteConfigValueFromKeyFast(key);
        // Example: default 5 with stored text "abc" returns 5; default 5 with stored int 3 returns
        // 3. A null default accepts a value of any class.
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (V) value;
    }

    /**
     * @return every parameter's name and value: the user's defaults, overridden by stored values
     */
    public JSONObject getRemoteConfigValueFast() {
        JSONObject all = new JSONObject();
        try {
            // User defaults go in first so stored values of the same name overwrite them; under
            // org.json's put, a null value removes the key instead.
            for (RemoteConfigInfo userDefault : UserDefaultHelper.getInstance().getUserDefaultCache()) {
                all.put(userDefault.name, userDefault.value);
            }
            for (RemoteConfigInfo stored : SeDbManager.getInstance().findRemoteConfigInfos()) {
                all.put(stored.name, storedValue(stored));
            }
        } catch (Exception e) {
            // One failure stops both loops, and whatever was put so far is still returned.
            SolarEngineLogger.error(TAG, "getRemoteConfigValueFast", e);
        }
        return all;
    }

    /**
     * Stored values are text: turns one back into its type.
     */
    private Object storedValue(RemoteConfigInfo info) {
        // Exposure is reported before conversion, so it happens even if the text fails to parse.
        reportExposureOnce(info);
        String text = info.value == null ? null : String.valueOf(info.value);
        if (text == null) {
            return null;
        }
        try {
            switch (info.type) {
                case RemoteConfigInfo.TYPE_INT:
                    return Integer.parseInt(text);
                case RemoteConfigInfo.TYPE_BOOLEAN:
                    // Only "true" in any case gives true; "1" or "yes" give false.
                    return Boolean.parseBoolean(text);
                case RemoteConfigInfo.TYPE_JSON:
                    return new JSONObject(text);
                // TYPE_STRING and any unknown type come back as the text.
                default:
                    return text;
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "stored value of " + info.name + " is not of type " + info.type, e);
            return null;
        }
    }

    private void reportExposureOnce(RemoteConfigInfo info) {
        if (info.source != RemoteConfigInfo.SOURCE_EXPERIMENT) {
            return;
        }
        String appKey = RCGlobal.getInstance().getAppKey();
        SeDbManager dbManager = SeDbManager.getInstance();
        // Check and insert share the lock, so two threads reading the same experiment cannot both
        // insert and report; the log is sent outside it.
        synchronized (this) {
            if (dbManager.isReportShuntEvent(info.subject_value, info.group_id, info.entity_id, appKey)) {
                return;
            }
            dbManager.insertShunt(info.subject_value, info.group_id, info.entity_id, appKey);
        }
        LogReporter.createLogReporter(20040)
                .with("record_msg", "experiment exposure")
                .with("subject_name", info.subject_name)
                .with("subject_value", info.subject_value)
                .with("group_id", info.group_id)
                .with("entity_id", info.entity_id)
                .with("param_name", info.name)
                .track();
    }
}
