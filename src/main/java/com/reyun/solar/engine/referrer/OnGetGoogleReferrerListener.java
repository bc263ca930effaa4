/*
 * Google referrer look-up result: details on success, or a failure reason.
 */
package com.reyun.solar.engine.referrer;

public interface OnGetGoogleReferrerListener {
    void onGetSuccess(GoogleReferrerInfo referrerInfo);

    void onGetFailed(String reason);
}
