/*
 * Finds the GAID in the background and holds it for getGaid. start tries AdvertisingIdClient
 * through GaidAdvertUtil first. Only that route's failure callback queues the Play services
 * look-up on ExecutorManager's common executor. If both routes fail, the GAID stays empty.
 */
package com.reyun.solar.engine.core;

import android.content.Context;

import com.reyun.solar.engine.identifier.gaid.GaidAdvertUtil;
import com.reyun.solar.engine.identifier.gaid.GaidInfo;
import com.reyun.solar.engine.identifier.gaid.GooglePlayServicesClient;
import com.reyun.solar.engine.identifier.gaid.OnGetGaidListener;
import com.reyun.solar.engine.utils.ExecutorManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

/**
 * Looks the GAID up once in the background: first through AdvertisingIdClient, then, where that
 * fails, through the Play services binder. Empty until found.
 */
public class GaidManager {
    private static final String TAG = "GaidManager";
    private final Context context;
    /**
     * The field is volatile because the callback and executor threads write it while other threads
     * read it through getGaid.
     */
    private volatile String gaid = "";

    public GaidManager(Context context) {
        this.context = context;
    }

    void start() {
        new GaidAdvertUtil(context, 3, 1000).getGaidByAdvert(new OnGetGaidListener() {
            @Override
            public void onGetSuccess(GaidInfo gaidInfo) {
                gaid = gaidInfo.gaid;
            }

            @Override
            public void onGetFailed(String reason) {
                SolarEngineLogger.debug(TAG, "advertising id client failed: " + reason);
                // The Play services call blocks until it answers or fails, so it runs on the
                // common executor and not on the callback's thread.
                ExecutorManager.executorCommon(GaidManager.this::lookUpFromPlayServices);
            }
        });
    }

    private void lookUpFromPlayServices() {
        try {
            GooglePlayServicesClient.GooglePlayServicesInfo info =
                    GooglePlayServicesClient.getGooglePlayServicesInfo(context, 5000);
            // A null result or an empty id leaves the GAID as it was.
            if (Objects.isNotNull(info) && Objects.isNotEmpty(info.getGpsAdid())) {
                gaid = info.getGpsAdid();
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "play services lookup failed", e);
        }
    }

    public String getGaid() {
        return gaid;
    }
}
