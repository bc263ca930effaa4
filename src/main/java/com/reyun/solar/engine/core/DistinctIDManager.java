package com.reyun.solar.engine.core;

import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.UUID;

/**
 * The distinct id of this install: made once and kept in the SDK's preferences.
 */
public class DistinctIDManager {
    // The id was made by the SDK for this install
    public static final int DISTINCT_ID_TYPE_INSTALL = 1;

    public String getDistinctID() {
        String distinctID = SharedPreferenceManager.getInstance().getString("se_distinct_id", "");
        if (Objects.isEmpty(distinctID)) {
            distinctID = UUID.randomUUID().toString();
            SharedPreferenceManager.getInstance().putString("se_distinct_id", distinctID);
        }
        return distinctID;
    }

    public int getDistinctIDType() {
        return DISTINCT_ID_TYPE_INSTALL;
    }
}
