package com.reyun.solar.engine.referrer;

import static com.reyun.solar.engine.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.FacebookAppStandIn;
import standin.HostStandIns;
import standin.PlayStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<Object> result = new AtomicReference<>();

    private final OnGetGoogleReferrerListener googleListener = new OnGetGoogleReferrerListener() {
        @Override
        public void onGetSuccess(GoogleReferrerInfo referrerInfo) {
            result.set(referrerInfo);
        }

        @Override
        public void onGetFailed(String reason) {
            result.set(reason);
        }
    };

    private final OnGetMetaReferrerListener metaListener = new OnGetMetaReferrerListener() {
        @Override
        public void onGetSuccess(JSONObject metaReferrer) {
            result.set(metaReferrer);
        }

        @Override
        public void onGetFailed(String reason) {
            result.set(reason);
        }
    };

    private Object awaitResult() throws InterruptedException {
        await(() -> result.get() != null, 5000);
        return result.getAndSet(null);
    }

    @Test
    public void googlePlayAnswersTheStoresReferrerAndClosesTheClient() throws Exception {
        HostStandIns.installPlayStore(app, new PlayStoreStandIn("utm_source=ads", 1700000100L, 1700000200L, "1.58"));
        GetInstallReferrerClient.connectGoogleInstallReferrerClient(app, googleListener);
        GoogleReferrerInfo info = (GoogleReferrerInfo) awaitResult();
        assertEquals("utm_source=ads", info.installReferrer);
        assertEquals(1700000100L, info.referrerClickTimestampSeconds);
        assertEquals(1700000200L, info.installBeginTimestampSeconds);
        assertEquals("1.58", info.installVersion);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void googlePlayWithoutThePlayStoreFails() throws Exception {
        GetInstallReferrerClient.connectGoogleInstallReferrerClient(app, googleListener);
        assertEquals("FEATURE_NOT_SUPPORTED!", awaitResult());
    }

    @Test
    public void metaAnswersTheProvidersRowAsJson() throws Exception {
        HostStandIns.putFacebookAppId(app, "fb-123");
        HostStandIns.installFacebookApp().setRow("fb-123", "fb_campaign=9", 1, 1700000300L);
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", metaListener);
        JSONObject referrer = (JSONObject) awaitResult();
        assertEquals("fb_campaign=9", referrer.getString("install_referrer"));
        assertEquals(1, referrer.getInt("is_ct"));
        assertEquals(1700000300L, referrer.getLong("actual_timestamp"));
    }

    @Test
    public void metaFailsWithoutAnAppIdAProviderOrARow() throws Exception {
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", metaListener);
        assertTrue(((String) awaitResult()).contains("com.facebook.sdk.ApplicationId"));

        HostStandIns.putFacebookAppId(app, "fb-123");
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", metaListener);
        assertEquals("no Facebook install referrer provider", awaitResult());

        HostStandIns.installFacebookApp().setRow("fb-other", "fb_campaign=9", 1, 1700000300L);
        GetInstallReferrerClient.connectMetaInstallReferrer(app, "app-key", metaListener);
        assertEquals("no install referrer for app id fb-123", awaitResult());
    }
}
