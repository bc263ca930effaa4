/*
 * Holds the process-wide SDK state in one eager singleton. initialize stores the application
 * context, app key and config, builds the timer and id managers, and starts the GAID look-up.
 * Other classes, DomainNameManager and LogReporter among them, read this state through getInstance
 * on each call. Anything read before initialize finds null fields. A later initialize replaces the
 * config, the managers and the session id for every later reader.
 */
package com.reyun.solar.engine.core;

import android.app.Application;
import android.content.Context;

import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's entry point. The host app calls {@link #initialize} once; the features read the
 * context, app key, config and the id managers from here.
 */
public final class SolarEngine {
    private static final String TAG = "SolarEngine";
    private static final SolarEngine INSTANCE = new SolarEngine();

    /**
     * The fields are volatile because only initialize is synchronized, while the getters are
     * called from background threads.
     */
    private volatile Context context;
    private volatile String appKey;
    private volatile SolarEngineConfig config;
    private volatile SeTimer timer;
    private volatile DistinctIDManager distinctIDManager;
    private volatile GaidManager gaidManager;
    private volatile DeviceInfoManager deviceInfoManager;
    private volatile String sessionID = "";
    // Nothing in this build sets these: they keep their neutral values.
    private final String accountID = "";
    private final String visitorID = "";
    private final String channel = "";
    private final boolean canReportIDs = true;
    private final boolean dataReportDisabled = false;
    /**
     * Makes the disabled-report warning log at most once per process, even when many threads call
     * it.
     */
    private final AtomicBoolean dataReportWarned = new AtomicBoolean(false);

    private SolarEngine() {
    }

    public static SolarEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, String appKey, SolarEngineConfig config) {
        // The application context is kept rather than the caller's, so a passed Activity is not
        // held; the caller's own context is used only when there is none.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.appKey = appKey;
        // A null config becomes the defaults, so getConfig is non-null after initialize, with an
        // empty server address.
        this.config = config == null ? new SolarEngineConfig() : config;
        SeDbManager.getInstance().initDatabase(this.context);
        // The timer is made once and kept across repeated initialize calls, so timers registered
        // earlier survive, while the managers below are replaced.
        if (timer == null) {
            timer = new SeTimer();
        }
        distinctIDManager = new DistinctIDManager();
        deviceInfoManager = new DeviceInfoManager();
        // Each initialize call starts a new random session id.
        sessionID = UUID.randomUUID().toString();
        gaidManager = new GaidManager(this.context);
        // start returns at once, and the GAID stays empty until a background route succeeds.
        gaidManager.start();
        SolarEngineLogger.debug(TAG, "initialize appKey:" + appKey);
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public SolarEngineConfig getConfig() {
        return config;
    }

    public SeTimer getTimer() {
        return timer;
    }

    public DistinctIDManager getDistinctIDManager() {
        return distinctIDManager;
    }

    public GaidManager getGaidManager() {
        return gaidManager;
    }

    public DeviceInfoManager getDeviceInfoManager() {
        return deviceInfoManager;
    }

    public boolean isCanReportIDs() {
        return canReportIDs;
    }

    public boolean isDataReportDisabled() {
        return dataReportDisabled;
    }

    public void warnDataReportDisabledIfNeeded() {
        if (dataReportWarned.compareAndSet(false, true)) {
            SolarEngineLogger.error(TAG, "data report is disabled, SDK calls are ignored");
        }
    }

    /**
     * The database rows are kept per process; falls back to the package name where the platform
     * gives no process name.
     */
    public String getProcessName() {
        // Example: if the platform gives a null or empty name in an app with package
        // "com.example.app", the result is "com.example.app". With no context either, it is "".
        String processName = Application.getProcessName();
        if (Objects.isEmpty(processName) && context != null) {
            processName = context.getPackageName();
        }
        return processName == null ? "" : processName;
    }

    public String getAccountID() {
        return accountID;
    }

    public String getVisitorID() {
        return visitorID;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * The install id: made once and kept in the SDK's preferences.
     */
    public String getUUID() {
        // The first call with nothing stored makes a random UUID and stores it under "se_uuid",
        // and later calls return it. The id lives as long as the SDK's preferences do.
        String uuid = SharedPreferenceManager.getInstance().getString("se_uuid", "");
        if (Objects.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferenceManager.getInstance().putString("se_uuid", uuid);
        }
        return uuid;
    }

    public String getChannel() {
        return channel;
    }
}
