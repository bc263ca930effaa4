/*
 * Holds one validated copy of the developer-supplied default remote config values and hands them
 * out as RemoteConfigInfo records. setRemoteDefaultConfig filters the input array. It keeps only
 * objects whose type is a known constant and whose value has the matching JSON type, and replaces
 * the stored array with the result. getUserDefaultCache rebuilds a fresh list of records from that
 * array on every call, and getValueFromUserDefaultCache searches that list by name. Rejected
 * entries are logged through logInvalidConfigValue and never reach the cache.
 */
package com.reyun.solar.engine.remoteconfig.flow;

import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserDefaultHelper {

    /**
     * Null until setRemoteDefaultConfig first runs; after that it holds a filtered array, possibly
     * empty, never null.
     */
    private JSONArray defaultConfig;


    private UserDefaultHelper(){

    }

    /**
     * TYPE_BOOLEAN requires a JSON boolean. A string "true" is rejected.
     */
    private static boolean checkBooleanConfigAvailable(JSONObject item) {
        try {
            // A missing "value" key makes get throw JSONException, which is caught and logged with
            // the exception; a JSON null arrives as JSONObject.NULL and fails the instanceof test.
            Object value = item.get("value");
            if (value instanceof Boolean) {
                return true;
            }
            logInvalidConfigValue(item, "boolean", RemoteConfigInfo.TYPE_BOOLEAN, value, null);
        } catch (Exception e) {
            logInvalidConfigValue(item, "boolean", RemoteConfigInfo.TYPE_BOOLEAN, null, e);
        }
        return false;
    }

    private static boolean checkIntegerConfigAvailable(JSONObject item) {
        try {
            Object value = item.get("value");
            // TYPE_INT accepts only Integer. org.json parses whole numbers beyond int range as
            // Long and decimals as Double, so 3000000000 or 1.5 is rejected.
            if (value instanceof Integer) {
                return true;
            }
            logInvalidConfigValue(item, "int", RemoteConfigInfo.TYPE_INT, value, null);
        } catch (Exception e) {
            logInvalidConfigValue(item, "int", RemoteConfigInfo.TYPE_INT, null, e);
        }
        return false;
    }

    private static boolean checkJSONConfigAvailable(JSONObject item) {
        try {
            Object value = item.get("value");
            // TYPE_JSON requires a nested JSON object. A JSONArray is rejected.
            if (value instanceof JSONObject) {
                return true;
            }
            logInvalidConfigValue(item, "json", RemoteConfigInfo.TYPE_JSON, value, null);
        } catch (Exception e) {
            logInvalidConfigValue(item, "json", RemoteConfigInfo.TYPE_JSON, null, e);
        }
        return false;
    }

    private static boolean checkStringConfigAvailable(JSONObject item) {
        try {
            Object value = item.get("value");
            // TYPE_STRING requires a JSON string. A number such as 5 is rejected rather than
            // converted.
            if (value instanceof String) {
                return true;
            }
            logInvalidConfigValue(item, "string", RemoteConfigInfo.TYPE_STRING, value, null);
        } catch (Exception e) {
            logInvalidConfigValue(item, "string", RemoteConfigInfo.TYPE_STRING, null, e);
        }
        return false;
    }

    public static UserDefaultHelper getInstance() {
        return ClassHolder.INSTANCE;
    }

    /**
     * Builds one log line from the item. The key falls back to "" and the type to -1 when missing.
     * On the exception path raw is null, so the value is re-read with opt when the key exists. For
     * example, a value of 1.5 under the int type logs value=1.5 and valueClass=java.lang.Double.
     */
    private static void logInvalidConfigValue(JSONObject item,
                                              String valueType,
                                              int jsonType,
                                              Object raw,
                                              Exception e) {
        String key = item == null ? "" : item.optString("name");
        int type = item == null ? -1 : item.optInt("type", -1);
        Object value = raw;
        if (value == null && item != null && item.has("value")) {
            value = item.opt("value");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("config value is not ")
                .append(valueType)
                .append(" for type ")
                .append(jsonType)
                .append(", key=")
                .append(key)
                .append(", type=")
                .append(type)
                .append(", value=")
                .append(String.valueOf(value));
        if (value != null) {
            sb.append(", valueClass=").append(value.getClass().getName());
        }
        if (e != null) {
            sb.append(", error=").append(e.toString());
        }
        SolarEngineLogger.error("RemoteConfigHelper", sb.toString());
    }

    /**
     * 获取远程控制默认参数
     */
    public JSONArray getRemoteDefaultConfig() {
        return defaultConfig;
    }

    /**
     * 获取用户传入的默认参数
     * @return List<RemoteConfigInfo>
     */
    public List<RemoteConfigInfo> getUserDefaultCache(){
        List<RemoteConfigInfo> remoteConfigInfos = new ArrayList<>();

        // Reads through the getter, so an unset or empty defaults array yields an empty list.
        JSONArray userDefaultCache = getRemoteDefaultConfig();
        if(Objects.isNull(userDefaultCache)||userDefaultCache.length()<=0){
            return remoteConfigInfos;
        }
        for (int i=0;i<userDefaultCache.length();i++){
            try {
                // The cast holds for stored entries because setRemoteDefaultConfig only keeps
                // results of optJSONObject.
                JSONObject item = (JSONObject) userDefaultCache.get(i);
                if(Objects.isNotNull(item)){
                    RemoteConfigInfo remoteConfigInfo = new RemoteConfigInfo();
                    // New RemoteConfigInfo objects are created on each call, so reassigning their
                    // fields does not alter the stored array. status, data_status and both ids get
                    // the same fixed values for every default entry.
                    remoteConfigInfo.type = item.optInt("type");
                    remoteConfigInfo.name = item.optString("name");
                    remoteConfigInfo.value = item.opt("value");
                    remoteConfigInfo.data_status = 1;
                    remoteConfigInfo.group_id = null;
                    remoteConfigInfo.entity_id = null;
                    remoteConfigInfo.status = 0;

                    remoteConfigInfos.add(remoteConfigInfo);
                }
            } catch (JSONException e) {
                SolarEngineLogger.error("SE.%s",e.toString());
            }

        }
        return remoteConfigInfos;
    }

    /**
     *  从用户传入的默认参数值中获取对应key的值
     * @param tag String
     * @return RemoteConfigInfo
     */
    public RemoteConfigInfo getValueFromUserDefaultCache(String tag){
        // Rebuilds the whole list on each lookup, so the cost grows with the number of defaults.
        List<RemoteConfigInfo> userDefaultCache = getUserDefaultCache();
        if(userDefaultCache.isEmpty()){
            return null;
        }

        for (RemoteConfigInfo remoteConfigInfo:userDefaultCache){
            // Returns the first entry whose name matches, so with duplicate names the earliest
            // valid one wins. tag must be non-null once the cache has entries, since tag.equals is
            // called on it.
            if(Objects.isNotNull(remoteConfigInfo)&&tag.equals(remoteConfigInfo.name)){
                return remoteConfigInfo;
            }
        }
        return null;
    }

    /**
     * 设置远程控制默认参数
     * @param jsonArray 远程控制内容
     */
    public void setRemoteDefaultConfig(JSONArray jsonArray) {
        // Built fresh each time, so a null or empty argument still replaces any earlier defaults
        // with an empty array.
        JSONArray validConfigs = new JSONArray();
        if (Objects.isNotNull(jsonArray) && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject item = jsonArray.optJSONObject(i);
                    // Non-object elements such as strings or numbers are skipped without logging.
                    if (item == null) {
                        continue;
                    }
                    // A missing or non-numeric type becomes -1 and falls to the default branch.
                    int type = item.optInt("type", -1);
                    switch (type) {
                        case RemoteConfigInfo.TYPE_STRING:
                            if (!checkStringConfigAvailable(item)) {
                                // continue inside the switch moves to the next array element, so
                                // the item is not added; break only leaves the switch and reaches
                                // the put below.
                                continue;
                            }
                            break;
                        case RemoteConfigInfo.TYPE_INT:
                            if (!checkIntegerConfigAvailable(item)) {
                                continue;
                            }
                            break;
                        case RemoteConfigInfo.TYPE_BOOLEAN:
                            if (!checkBooleanConfigAvailable(item)) {
                                continue;
                            }
                            break;
                        case RemoteConfigInfo.TYPE_JSON:
                            if (!checkJSONConfigAvailable(item)) {
                                continue;
                            }
                            break;
                        default:
                            SolarEngineLogger.error("SE.%s", "config type is invalid");
                            continue;
                    }
                    // Entries keep their input order, and duplicate names are not removed.
                    validConfigs.put(item);
                } catch (Exception e) {
                    SolarEngineLogger.error("SE.%s", "invalid default config!");
                }
            }
        }

        // The field is replaced in one assignment after filtering finishes, never filled in place.
        this.defaultConfig = validConfigs;
    }

    /**
     * Holder idiom giving one lazily created instance shared by all callers.
     */
    public static final class ClassHolder {
        private static final UserDefaultHelper INSTANCE = new UserDefaultHelper();

        private ClassHolder() {
        }
    }
}
