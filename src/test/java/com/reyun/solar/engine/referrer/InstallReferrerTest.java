/*
 * Robolectric tests for GetInstallReferrerClient. The Google Play path answers a
 * GoogleReferrerInfo built from the installed store's referrer details and unbinds afterwards. The
 * Meta path reads the row for the app's Facebook app ID from the installed provider and answers it
 * as JSON. Each missing piece — the Play Store, the app ID, the provider, a matching row — gives a
 * failure reason on the same listener.
 */
package com.reyun.solar.engine.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.reyun.solar.engine.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.HostStandIns;
import standin.PlayStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkTestSupport.Recorder listener = new SdkTestSupport.Recorder();

    @Test
    public void googlePlayAnswersTheStoresReferrerAndClosesTheClient() throws Exception {
        // Arguments are referrer, click time and install-begin time in seconds, then version. Each
        // is asserted back below.
        HostStandIns.installPlayStore(app, new PlayStoreStandIn("utm_source=ads", 1700000100L, 1700000200L, "1.58"));
        GetInstallReferrerClient.connectGoogleInstallReferrerClient(app, listener);
        GoogleReferrerInfo info = (GoogleReferrerInfo) listener.next();
        assertEquals("utm_source=ads", info.installReferrer);
        assertEquals(1700000100L, info.referrerClickTimestampSeconds);
        assertEquals(1700000200L, info.installBeginTimestampSeconds);
        assertEquals("1.58", info.installVersion);
        // One unbound connection shows the client disconnected after answering.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void googlePlayWithoutThePlayStoreFails() throws Exception {
        GetInstallReferrerClient.connectGoogleInstallReferrerClient(app, listener);
        assertEquals("FEATURE_NOT_SUPPORTED!", listener.next());
    }

    @Test
    public void metaAnswersTheProvidersRowAsJson() throws Exception {
        HostStandIns.putFacebookAppId(app, "fb-123");
        // setRow takes the app ID, referrer, is_ct and timestamp. These map to the JSON keys
        // asserted below.
        HostStandIns.installFacebookApp().setRow("fb-123", "fb_campaign=9", 1, 1700000300L);
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", listener);
        JSONObject referrer = (JSONObject) listener.next();
        assertEquals("fb_campaign=9", referrer.getString("install_referrer"));
        assertEquals(1, referrer.getInt("is_ct"));
        assertEquals(1700000300L, referrer.getLong("actual_timestamp"));
    }

    @Test
    public void metaFailsWithoutAnAppIdAProviderOrARow() throws Exception {
        // Each step adds one piece, so the three calls meet the three failures in turn: no
        // meta-data key, no provider, then a row for a different app ID.
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", listener);
        assertTrue(((String) listener.next()).contains("com.facebook.sdk.ApplicationId"));

        HostStandIns.putFacebookAppId(app, "fb-123");
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", listener);
        assertEquals("no Facebook install referrer provider", listener.next());

        HostStandIns.installFacebookApp().setRow("fb-other", "fb_campaign=9", 1, 1700000300L);
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", listener);
        assertEquals("no install referrer for app id fb-123", listener.next());
    }
}
