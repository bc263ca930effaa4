/*
 * Converts a server answer's data array into RemoteConfigInfo objects, field by field, for the
 * caller to store.
 */
package com.reyun.solar.engine.remoteconfig.util;

import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class RCUtil {

    private RCUtil() {
    }

    /**
     * @param serverAnswer the server's answer: {"status":0,"data":[parameter, ...]}
     * @return its parameters, in order; empty when it has none
     */
    public static List<RemoteConfigInfo> getReceiverInfos(JSONObject serverAnswer) {
        List<RemoteConfigInfo> infos = new ArrayList<>();
        // A null answer, or a data entry that is missing or not an array, gives an empty list.
        JSONArray data = serverAnswer == null ? null : serverAnswer.optJSONArray("data");
        if (data == null) {
            return infos;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list may be shorter than the
            // array.
            if (item == null) {
                continue;
            }
            RemoteConfigInfo info = new RemoteConfigInfo();
            info.name = item.optString("name");
            // Missing numbers become 0 and a missing name becomes ""; the subject, group and
            // entity fields fall back to null instead.
            info.type = item.optInt("type");
            info.value = item.opt("value");
            info.source = item.optInt("source");
            info.data_status = item.optInt("data_status");
            info.subject_name = item.optString("subject_name", null);
            info.subject_value = item.optString("subject_value", null);
            info.group_id = item.optString("group_id", null);
            info.entity_id = item.optString("entity_id", null);
            info.status = item.optInt("status");
            infos.add(info);
        }
        return infos;
    }
}
