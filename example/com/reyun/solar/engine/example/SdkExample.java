/*
 * Drives the SDK end to end under Robolectric and prints each answer. It first seeds the server
 * object with click records, parameters and an experiment, and installs the host apps the SDK
 * talks to. Then it initializes the SDK and waits for the GAID. After that it runs attribution,
 * remote config, the GAID routes and the install referrers, strictly in that order. Each
 * asynchronous answer completes a CompletableFuture from its callback. The shared waitFor helpers
 * poll that future while pumping the main looper, so callbacks posted there can run.
 */
package com.reyun.solar.engine.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.attribution.AttributionManager;
import com.reyun.solar.engine.attribution.REAttributionManager;
import com.reyun.solar.engine.attribution.UAAttributionManager;
import com.reyun.solar.engine.core.SeSecurityUtils;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.identifier.gaid.GaidAdvertUtil;
import com.reyun.solar.engine.identifier.gaid.GaidInfo;
import com.reyun.solar.engine.identifier.gaid.GooglePlayServicesClient;
import com.reyun.solar.engine.identifier.gaid.OnGetGaidListener;
import com.reyun.solar.engine.referrer.GetInstallReferrerClient;
import com.reyun.solar.engine.referrer.GoogleReferrerInfo;
import com.reyun.solar.engine.referrer.OnGetGoogleReferrerListener;
import com.reyun.solar.engine.referrer.OnGetMetaReferrerListener;
import com.reyun.solar.engine.remoteconfig.RemoteConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

import standin.HostStandIns;
import standin.PlayServicesStandIn;
import standin.PlayStoreStandIn;
import standin.SdkServerStandIn;

/**
 * The host app's part: starts the server stand-in and the host apps' stand-ins, initializes the
 * SDK against them and runs every call once, printing what came back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Every click record is added under this value, and both GAID routes are set to return it, so
     * the GAID the SDK finds is the one the records were added with.
     */
    private static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The try-with-resources closes the server after all four runs. The server gets the same
        // key that getHmacKey returns, so the SDK and the server share one signing key.
        try (SdkServerStandIn server = new SdkServerStandIn(SeSecurityUtils.getHmacKey())) {
            // There is one click record per attribution kind, each under its own first argument.
            // The UA record is added only later, once UA polling has started.
            server.addClickRecord("data", GAID, new JSONObject().put("channel_name", "video-ads").put("campaign_id", "c-100"));
            server.addClickRecord("re_data", GAID, new JSONObject().put("re_campaign", "winback-7"));
            // Type codes 1 to 4 go with a string, a number, a boolean and a JSON object. max_lives
            // also appears among the local defaults set in runRemoteConfig.
            server.addParameter("welcome_text", 1, "Welcome back!");
            server.addParameter("max_lives", 2, 5);
            server.addParameter("night_mode", 3, true);
            server.addParameter("shop", 4, new JSONObject().put("discount", 20));
            // coin_price exists only as this experiment, with groups "cheap" and "dear" paired
            // with 99 and 199. The async fetch in runRemoteConfig prints which value comes back.
            server.addExperiment("coin_price", 2, "exp-coins", new String[]{"cheap", "dear"}, new Object[]{99, 199});

            // AdvertisingIdClient and the Play services binder are given the same GAID, each with
            // the flag false.
            AdvertisingIdClient.setAdvertisingId(GAID, false);
            HostStandIns.installPlayServices(app, new PlayServicesStandIn(GAID, false));
            // The referrer string and two times in seconds, 60 apart, are what the Google referrer
            // call prints later.
            HostStandIns.installPlayStore(app, new PlayStoreStandIn("utm_source=example&utm_medium=cpc", 1700000000L, 1700000060L, "1.58"));
            // The same Facebook app id goes into the app and keys the row set in the Facebook app,
            // for the Meta referrer look-up.
            HostStandIns.putFacebookAppId(app, "1234567890");
            HostStandIns.installFacebookApp().setRow("1234567890", "{\"campaign\":\"fb-spring\"}", 1, 1700000030L);

            SolarEngineConfig config = new SolarEngineConfig();
            // DomainNameManager reads this address from the stored config for every request type.
            config.setServerUrl(server.httpUrl());
            // initialize only starts the GAID look-up in the background. If no GAID turns up
            // within the 20 s wait, the run goes on and prints an empty GAID.
            SolarEngine.getInstance().initialize(app, "example-app-key", config);
            waitFor(() -> !SolarEngine.getInstance().getGaidManager().getGaid().isEmpty());
            print("GAID found by initialize", SolarEngine.getInstance().getGaidManager().getGaid());

            // The runs go one after another, and each waits for its own results before the next
            // begins.
            runAttributions(server);
            runRemoteConfig();
            runGaidLookups(app);
            runInstallReferrers(app);
        }
    }

    /**
     * Each callback completes its future with either the JSON answer or "failed " plus the error
     * code, so every outcome prints.
     */
    private void runAttributions(SdkServerStandIn server) throws Exception {
        CompletableFuture<Object> general = new CompletableFuture<>();
        AttributionManager attribution = new AttributionManager();
        attribution.init(new AttributionManager.OnAttributionCallback() {
            public void onAttributionSuccess(JSONObject data) { general.complete(data); }
            public void onAttributionFail(int errorCode) { general.complete("failed " + errorCode); }
        });
        attribution.requestAttribution(false);
        print("attribution", waitFor(general));

        // UA attribution polls: the click arrives at the server after the first request.
        CompletableFuture<Object> ua = new CompletableFuture<>();
        UAAttributionManager uaAttribution = new UAAttributionManager();
        uaAttribution.init(new UAAttributionManager.OnUAAttributionCallback() {
            public void onAttributionSuccess(JSONObject data) { ua.complete(data); }
            public void onAttributionFail(int errorCode) { ua.complete("failed " + errorCode); }
        });
        uaAttribution.requestAttribution(true);
        // Waiting for exactly one UA request before adding the record means the click arrives only
        // after the first request. A success therefore has to come from a later poll, and the
        // printed count shows how many requests that took.
        waitFor(() -> server.received("/attribution/ua").size() == 1);
        server.addClickRecord("ua_data", GAID, new JSONObject().put("ua_channel", "search-ads"));
        print("UA attribution (polling)", waitFor(ua) + " after " + server.received("/attribution/ua").size() + " requests");

        CompletableFuture<Object> re = new CompletableFuture<>();
        REAttributionManager reAttribution = new REAttributionManager();
        reAttribution.init(new REAttributionManager.OnREAttributionCallback() {
            public void onAttributionSuccess(JSONObject data) { re.complete(data); }
            public void onAttributionFail(int errorCode) { re.complete("failed " + errorCode); }
        });
        reAttribution.requestAttribution(false);
        print("RE attribution", waitFor(re));
    }

    /**
     * Local defaults and a user property are set before rcInitialize. The wait ends once
     * welcome_text, which exists only on the server, is readable by fast fetch, a sign that the
     * server's values have arrived.
     */
    private void runRemoteConfig() throws Exception {
        RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();
        remoteConfig.setRemoteDefaultConfig(new JSONArray()
                .put(new JSONObject().put("name", "tutorial_text").put("type", 1).put("value", "Tap to jump"))
                .put(new JSONObject().put("name", "max_lives").put("type", 2).put("value", "three")));
        remoteConfig.setRemoteConfigUserProperties(new JSONObject().put("level", 12));
        remoteConfig.rcInitialize();
        waitFor(() -> remoteConfig.fastFetchRemoteConfig("welcome_text") != null);
        print("fast fetch after rcInitialize: welcome_text", remoteConfig.fastFetchRemoteConfig("welcome_text"));

        CompletableFuture<Object> one = new CompletableFuture<>();
        remoteConfig.asyncFetchRemoteConfig("coin_price", one::complete);
        print("async fetch coin_price (experiment)", waitFor(one));
        CompletableFuture<Object> withDefault = new CompletableFuture<>();
        // boss_level is neither on the server nor among the defaults, so this shows what the call
        // hands back with the default 3.
        remoteConfig.asyncFetchRemoteConfig("boss_level", 3, withDefault::complete);
        print("async fetch boss_level, default 3", waitFor(withDefault));
        CompletableFuture<Object> all = new CompletableFuture<>();
        remoteConfig.asyncFetchRemoteConfig(all::complete);
        print("async fetch all", waitFor(all));

        // Fast fetches answer at once from what is held locally. max_lives exists both as the
        // default "three" and on the server as 5.
        print("fast fetch max_lives", remoteConfig.fastFetchRemoteConfig("max_lives"));
        // tutorial_text exists only among the local defaults.
        print("fast fetch tutorial_text, default \"none\"", remoteConfig.fastFetchRemoteConfig("tutorial_text", "none"));
        print("fast fetch all", remoteConfig.fastFetchRemoteConfig());
    }

    /**
     * Asks each GAID route directly, apart from the look-up that GaidManager runs.
     */
    private void runGaidLookups(Application app) throws Exception {
        CompletableFuture<Object> advert = new CompletableFuture<>();
        new GaidAdvertUtil(app, 3, 1000).getGaidByAdvert(new OnGetGaidListener() {
            public void onGetSuccess(GaidInfo info) {
                advert.complete(info.gaid + " (limit " + info.isGaidLimitDesc + ", try " + info.getTimes + ")");
            }
            public void onGetFailed(String reason) { advert.complete("failed: " + reason); }
        });
        print("GAID through AdvertisingIdClient", waitFor(advert));

        // getGooglePlayServicesInfo returns its answer directly, so it runs on a pool thread.
        // Blocking the test thread would stop it idling the main looper, where binder connections
        // arrive. Any exception becomes a "failed:" text.
        CompletableFuture<Object> playServices = CompletableFuture.supplyAsync(() -> {
            try {
                GooglePlayServicesClient.GooglePlayServicesInfo info = GooglePlayServicesClient.getGooglePlayServicesInfo(app, 5000);
                return info.getGpsAdid() + " (tracking enabled " + info.isTrackingEnabled() + ")";
            } catch (Exception e) {
                return "failed: " + e;
            }
        });
        print("GAID through Play services", waitFor(playServices));
    }

    private void runInstallReferrers(Application app) throws Exception {
        CompletableFuture<Object> google = new CompletableFuture<>();
        GetInstallReferrerClient.connectGoogleInstallReferrerClient(app, new OnGetGoogleReferrerListener() {
            public void onGetSuccess(GoogleReferrerInfo info) {
                google.complete(info.installReferrer + " (clicked " + info.referrerClickTimestampSeconds
                        + ", install began " + info.installBeginTimestampSeconds + ")");
            }
            public void onGetFailed(String reason) { google.complete("failed: " + reason); }
        });
        print("Google Play install referrer", waitFor(google));

        CompletableFuture<Object> meta = new CompletableFuture<>();
        // The Meta look-up gets the same app key that was passed to initialize.
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "example-app-key", new OnGetMetaReferrerListener() {
            public void onGetSuccess(JSONObject referrer) { meta.complete(referrer); }
            public void onGetFailed(String reason) { meta.complete("failed: " + reason); }
        });
        print("Meta install referrer", waitFor(meta));
    }

    private static void print(String call, Object result) {
        System.out.println("[example] " + call + ": " + result);
    }

    /**
     * getNow returns null when the future is not done within the 20 s that waitFor allows.
     */
    private static Object waitFor(CompletableFuture<Object> future) throws InterruptedException {
        waitFor(future::isDone);
        return future.getNow(null);
    }

    /** Waits up to 20 s, running the main looper meanwhile (binder connections arrive there). */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only between rounds, so a round may overrun it by one idle and
        // one 20 ms sleep. On timeout the method returns quietly, and the caller prints whatever
        // is there.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper; otherwise callbacks delivered there would
            // wait while this thread loops.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
