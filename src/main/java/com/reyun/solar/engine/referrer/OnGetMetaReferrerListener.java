/*
 * Meta referrer look-up result: a JSON object on success, or a reason.
 */
package com.reyun.solar.engine.referrer;

import org.json.JSONObject;

public interface OnGetMetaReferrerListener {
    void onGetSuccess(JSONObject metaReferrer);

    void onGetFailed(String reason);
}
