/*
 * Robolectric tests for the SDK's GAID lookup. They cover GaidAdvertUtil reading
 * AdvertisingIdClient, and GooglePlayServicesClient binding to Play Services from a background
 * thread. They also check that SolarEngine initialize finds a GAID by either path and that
 * attribution sends it. Tests set the ID through AdvertisingIdClient.setAdvertisingId and tearDown
 * clears it. HostStandIns installs the Play Services or Play Store components a test needs.
 */
package com.reyun.solar.engine.identifier.gaid;

import static com.reyun.solar.engine.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.reyun.solar.engine.SdkTestSupport;
import com.reyun.solar.engine.attribution.AttributionManager;
import com.reyun.solar.engine.core.SolarEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import standin.HostStandIns;
import standin.PlayServicesStandIn;
import standin.SdkServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class GaidTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkTestSupport.Recorder listener = new SdkTestSupport.Recorder();

    @After
    public void tearDown() {
        // Clearing after each test keeps one test's ID from leaking into the next.
        AdvertisingIdClient.setAdvertisingId(null, false);
    }

    private CompletableFuture<GooglePlayServicesClient.GooglePlayServicesInfo> playServicesInfoOffTheMainThread(long timeout) {
        // supplyAsync runs on the common pool because getGooglePlayServicesInfo refuses the main
        // thread. Checked exceptions are wrapped in IllegalStateException, so get reports an
        // ExecutionException whose cause's cause is the original failure.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return GooglePlayServicesClient.getGooglePlayServicesInfo(app, timeout);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void advertisingIdClientAnswersTheIdAndItsLimitFlag() throws Exception {
        AdvertisingIdClient.setAdvertisingId("gaid-1", true);
        new GaidAdvertUtil(app, 3, 500).getGaidByAdvert(listener);
        GaidInfo info = (GaidInfo) listener.next();
        assertEquals("gaid-1", info.gaid);
        assertEquals("2", info.getType);
        assertEquals(1, info.getTimes);
        assertTrue(info.isGaidLimit);
        assertEquals("open", info.isGaidLimitDesc);
    }

    @Test
    public void advertisingIdClientWithoutAnIdFailsAfterEveryTry() throws Exception {
        new GaidAdvertUtil(app, 3, 100).getGaidByAdvert(listener);
        // With no ID set, every try fails and the listener receives "" as the failure reason.
        assertEquals("", listener.next());
    }

    @Test
    public void playServicesClientAnswersTheBindersIdAndFlag() throws Exception {
        HostStandIns.installPlayServices(app, new PlayServicesStandIn("gps-9", true));
        CompletableFuture<GooglePlayServicesClient.GooglePlayServicesInfo> info = playServicesInfoOffTheMainThread(5000);
        // The binding is delivered on the main looper, which await idles. Without that, the
        // background call would run until its timeout.
        await(info::isDone, 5000);
        assertEquals("gps-9", info.get().getGpsAdid());
        // The second constructor argument, true, is read back here as isTrackingEnabled false.
        assertFalse(info.get().isTrackingEnabled());
    }

    @Test
    public void playServicesClientRefusesTheMainThreadAndAMissingPlayStore() throws Exception {
        // Called on the test's main thread, the client throws IllegalStateException at once.
        assertThrows(IllegalStateException.class, () -> GooglePlayServicesClient.getGooglePlayServicesInfo(app, 100));
        CompletableFuture<GooglePlayServicesClient.GooglePlayServicesInfo> info = playServicesInfoOffTheMainThread(5000);
        await(info::isDone, 5000);
        ExecutionException failure = assertThrows(ExecutionException.class, info::get);
        // Without Play Services installed, the package lookup fails. The chain runs
        // ExecutionException, then the helper's IllegalStateException, then NameNotFoundException.
        assertTrue(failure.getCause().getCause() instanceof PackageManager.NameNotFoundException);
    }

    @Test
    public void playServicesClientThatNeverConnectsFailsWithAnIOException() {
        HostStandIns.installPlayServices(app, new PlayServicesStandIn("gps-5", false));
        // The main looper isn't idled, so the connection never arrives within the timeout.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> playServicesInfoOffTheMainThread(100).get());
        // After the 100 ms timeout the client fails with IOException, wrapped the same two levels
        // deep.
        assertTrue(failure.getCause().getCause() instanceof IOException);
    }

    @Test
    public void initializeFindsTheGaidAndAttributionSendsIt() throws Exception {
        AdvertisingIdClient.setAdvertisingId("gaid-2", false);
        try (SdkServerStandIn server = SdkTestSupport.startServer()) {
            SdkTestSupport.initialize(server, config -> { });
            // initialize starts the GAID lookup itself; the test only waits for GaidManager to
            // report the value.
            await(() -> "gaid-2".equals(SolarEngine.getInstance().getGaidManager().getGaid()), 5000);
            // This record is tied to the GAID instead of the distinct ID, so the match shows the
            // attribution request carried it. The request's _gaid field is also checked.
            server.addClickRecord("data", "gaid-2", new JSONObject().put("channel", "by-gaid"));
            AttributionManager manager = new AttributionManager();
            manager.requestAttribution(false);
            await(() -> manager.getAttributionData() != null, 5000);
            assertEquals("by-gaid", manager.getAttributionData().getString("channel"));
            assertEquals("gaid-2", server.received("/attribution").get(0).getString("_gaid"));
        }
    }

    @Test
    public void initializeFallsBackToPlayServices() throws Exception {
        HostStandIns.installPlayServices(app, new PlayServicesStandIn("gps-3", false));
        try (SdkServerStandIn server = SdkTestSupport.startServer()) {
            SdkTestSupport.initialize(server, config -> { });
            // No AdvertisingIdClient ID is set, so the only source of "gps-3" is Play Services.
            // The longer wait covers that fallback.
            await(() -> "gps-3".equals(SolarEngine.getInstance().getGaidManager().getGaid()), 10000);
        }
    }
}
