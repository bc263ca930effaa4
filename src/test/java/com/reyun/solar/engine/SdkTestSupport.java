/*
 * Test helpers that start the test server with the SDK's HMAC key and initialize SolarEngine
 * against it as a host app would. The config points at the server's HTTP URL before the test's own
 * configure step runs. saveSetting writes straight into the settings preferences file. await polls
 * a condition while draining the Robolectric main looper, so callbacks posted there run. Recorder
 * implements every attribution, GAID and referrer listener and keeps only the latest answer, which
 * next waits for and then clears.
 */
package com.reyun.solar.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.reyun.solar.engine.attribution.AttributionManager;
import com.reyun.solar.engine.attribution.REAttributionManager;
import com.reyun.solar.engine.attribution.UAAttributionManager;
import com.reyun.solar.engine.core.SeSecurityUtils;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.identifier.gaid.GaidInfo;
import com.reyun.solar.engine.identifier.gaid.OnGetGaidListener;
import com.reyun.solar.engine.referrer.GoogleReferrerInfo;
import com.reyun.solar.engine.referrer.OnGetGoogleReferrerListener;
import com.reyun.solar.engine.referrer.OnGetMetaReferrerListener;
import com.reyun.solar.engine.setting.SettingManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.SdkServerStandIn;

/** Starts the server stand-in and the SDK the way a host app does, and waits for answers. */
public final class SdkTestSupport {
    public static final String APP_KEY = "test-app-key";

    private SdkTestSupport() {
    }

    public static SdkServerStandIn startServer() throws Exception {
        // Sharing SeSecurityUtils.getHmacKey lets the server accept the SDK's signatures. A server
        // built with another key makes the signature check fail.
        return new SdkServerStandIn(SeSecurityUtils.getHmacKey());
    }

    public static Application initialize(SdkServerStandIn server, Consumer<SolarEngineConfig> configure) {
        Application app = RuntimeEnvironment.getApplication();
        SolarEngineConfig config = new SolarEngineConfig();
        config.setServerUrl(server.httpUrl());
        // configure runs after setServerUrl, so a test can still change the URL or any other
        // option.
        configure.accept(config);
        SolarEngine.getInstance().initialize(app, APP_KEY, config);
        return app;
    }

    public static void saveSetting(String key, int value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingManager.SETTINGS_FILE, Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }

    public static String distinctId() {
        return SolarEngine.getInstance().getDistinctIDManager().getDistinctID();
    }

    /** Waits for condition, running the main looper meanwhile (binder connections arrive there). */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Wall-clock deadline in ms. If the condition is still false after it passes,
        // AssertionError is thrown.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            // Idling the main looper runs the tasks posted to it. Without this, answers delivered
            // on the main thread would never arrive while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep lets background threads make progress between checks.
            Thread.sleep(20);
        }
    }

    /** The log records of that code the server got. */
    public static long logRecords(SdkServerStandIn server, int code) {
        List<JSONObject> logs = server.received("/log");
        // optInt gives 0 when a record has no code, so such records never match a non-zero code.
        return logs.stream().filter(log -> log.optInt("code") == code).count();
    }

    /**
     * One listener for every attribution, GAID and referrer call: their callbacks share names, so
     * it records whatever answer comes (the result, the error code or the failure reason).
     */
    public static final class Recorder extends AtomicReference<Object> implements AttributionManager.OnAttributionCallback,
            UAAttributionManager.OnUAAttributionCallback, REAttributionManager.OnREAttributionCallback,
            OnGetGaidListener, OnGetGoogleReferrerListener, OnGetMetaReferrerListener {
        @Override
        public void onAttributionSuccess(JSONObject data) {
            set(data);
        }

        /**
         * The error code is stored as a boxed Integer, which tests compare against int literals.
         */
        @Override
        public void onAttributionFail(int errorCode) {
            set(errorCode);
        }

        @Override
        public void onGetSuccess(GaidInfo gaidInfo) {
            set(gaidInfo);
        }

        /**
         * onGetSuccess overloads are chosen by parameter type. GAID, Google referrer and Meta
         * referrer answers all land in the same single slot.
         */
        @Override
        public void onGetSuccess(GoogleReferrerInfo referrerInfo) {
            set(referrerInfo);
        }

        @Override
        public void onGetSuccess(JSONObject metaReferrer) {
            set(metaReferrer);
        }

        @Override
        public void onGetFailed(String reason) {
            set(reason);
        }

        /** Waits for the next answer and takes it. */
        public Object next() throws InterruptedException {
            await(() -> get() != null, 15000);
            // getAndSet(null) empties the slot, so the following next waits for a new answer
            // instead of returning this one again. An answer set before next was called is still
            // returned.
            return getAndSet(null);
        }
    }
}
