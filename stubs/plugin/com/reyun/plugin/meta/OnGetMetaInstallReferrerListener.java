/*
 * STAND-IN: replaces the listener of the SDK maker's separate Meta install-referrer plugin, which
 * is not part of this repository and may not be fetched. Written from its callers.
 */
package com.reyun.plugin.meta;

import org.json.JSONObject;

public interface OnGetMetaInstallReferrerListener {
    void onGetMetaInstallReferrerFailed(String err);

    void onGetMetaInstallReferrerSuccesses(JSONObject response);
}
