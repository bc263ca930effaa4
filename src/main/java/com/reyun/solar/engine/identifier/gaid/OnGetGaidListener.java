/*
 * Callback of a GAID look-up, called with the GaidInfo on success or with a reason on failure.
 */
package com.reyun.solar.engine.identifier.gaid;

public interface OnGetGaidListener {
    void onGetSuccess(GaidInfo gaidInfo);

    void onGetFailed(String reason);
}
