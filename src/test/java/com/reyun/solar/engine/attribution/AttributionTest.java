/*
 * Robolectric tests that run AttributionManager, UAAttributionManager and REAttributionManager
 * against the test server. A click record stored for the device is answered to the callback and
 * cached. A poll without a record stops at the retry limit. A server with another key, disabled or
 * expired attribution, and pause and resume are each checked. One test sends the request over the
 * socket stack. A fresh server is started before each test and closed after it.
 */
package com.reyun.solar.engine.attribution;

import static com.reyun.solar.engine.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.reyun.solar.engine.SdkTestSupport;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.SdkServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private SdkServerStandIn server;
    /**
     * One Recorder serves every manager here and holds a single value. Tests take asynchronous
     * answers with next and read synchronous ones with get.
     */
    private final SdkTestSupport.Recorder callback = new SdkTestSupport.Recorder();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void generalAttributionAnswersTheClickRecordAndCachesIt() throws Exception {
        SdkTestSupport.initialize(server, config -> { });
        // The record is tied to the distinct ID read after initialize, so the server matches it to
        // this device's request. "data" pairs it with the general attribution, as "ua_data" and
        // "re_data" do in the UA and RE tests.
        server.addClickRecord("data", SdkTestSupport.distinctId(), new JSONObject().put("channel", "ads-1"));
        AttributionManager manager = new AttributionManager();
        manager.init(callback);
        manager.requestAttribution(true);
        assertEquals("ads-1", ((JSONObject) callback.next()).getString("channel"));
        assertEquals("ads-1", manager.getAttributionData().getString("channel"));

        AttributionManager next = new AttributionManager();
        next.addAttributionListener(callback);
        // A new manager given only a listener answers at once from the cached result, so get is
        // enough here. The server still counts a single /attribution request.
        assertEquals("ads-1", ((JSONObject) callback.get()).getString("channel"));
        assertEquals(1, server.received("/attribution").size());
    }

    @Test
    public void uaAttributionAnswersTheClickRecordAndCachesIt() throws Exception {
        SdkTestSupport.initialize(server, config -> { });
        server.addClickRecord("ua_data", SdkTestSupport.distinctId(), new JSONObject().put("campaign", "ua-7"));
        UAAttributionManager manager = new UAAttributionManager();
        manager.init(callback);
        manager.requestAttribution(false);
        assertEquals("ua-7", ((JSONObject) callback.next()).getString("campaign"));
        // A fresh UAAttributionManager reads the result, so the cache outlives the instance that
        // fetched it.
        assertEquals("ua-7", new UAAttributionManager().getUAAttributionData().getString("campaign"));
        assertEquals(1, server.received("/attribution/ua").size());
    }

    @Test
    public void reAttributionAnswersTheClickRecordAndCachesIt() throws Exception {
        SdkTestSupport.initialize(server, config -> { });
        server.addClickRecord("re_data", SdkTestSupport.distinctId(), new JSONObject().put("campaign", "re-3"));
        REAttributionManager manager = new REAttributionManager();
        manager.init(callback);
        manager.requestAttribution(false);
        assertEquals("re-3", ((JSONObject) callback.next()).getString("campaign"));
        assertEquals("re-3", new REAttributionManager().getREAttributionData().getString("campaign"));
    }

    @Test
    public void pollingWithoutAClickFailsWith1002AtTheRetryLimit() throws Exception {
        SdkTestSupport.initialize(server, config -> { });
        // With the limit at 2, exactly two requests are made and only the second has is_last_poll
        // set. After that the callback gets 1002 and nothing is cached.
        SdkTestSupport.saveSetting("attRetryLimit", 2);
        UAAttributionManager manager = new UAAttributionManager();
        manager.init(callback);
        manager.requestAttribution(true);
        assertEquals(1002, callback.next());
        List<JSONObject> requests = server.received("/attribution/ua");
        assertEquals(2, requests.size());
        assertFalse(requests.get(0).getBoolean("is_last_poll"));
        assertTrue(requests.get(1).getBoolean("is_last_poll"));
        assertNull(manager.getUAAttributionData());
    }

    @Test
    public void aWrongSignatureEndsWithTheServersStatus() throws Exception {
        server.close();
        // This server uses "another-key", so the SDK's signature does not match. The callback gets
        // the server's status 101 rather than the click record.
        server = new SdkServerStandIn("another-key");
        SdkTestSupport.initialize(server, config -> { });
        server.addClickRecord("re_data", SdkTestSupport.distinctId(), new JSONObject().put("campaign", "re-3"));
        REAttributionManager manager = new REAttributionManager();
        manager.init(callback);
        manager.requestAttribution(true);
        assertEquals(101, callback.next());
    }

    @Test
    public void attributionSwitchedOffOrExpiredFailsAtOnce() throws Exception {
        SdkTestSupport.initialize(server, config -> config.setEnableAttribution(false));
        AttributionManager manager = new AttributionManager();
        manager.addAttributionListener(callback);
        // With attribution disabled in the config, adding a listener answers 1100 synchronously,
        // so get is read without waiting.
        assertEquals(1100, callback.get());

        SdkTestSupport.initialize(server, config -> { });
        // Backdating first_request_attr_time by 16 days (16 × 24 × 3600 × 1000 = 1,382,400,000 ms)
        // makes the request fail with 1004 before any network call. The empty /attribution list
        // confirms no call was made.
        SharedPreferenceManager.getInstance().putLong("first_request_attr_time", System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
        AttributionManager expired = new AttributionManager();
        expired.init(callback);
        expired.requestAttribution(true);
        assertEquals(1004, callback.get());
        assertTrue(server.received("/attribution").isEmpty());
    }

    @Test
    public void pauseStopsPollingAndResumeCarriesItOn() throws Exception {
        SdkTestSupport.initialize(server, config -> { });
        AttributionManager manager = new AttributionManager();
        manager.init(callback);
        manager.requestAttribution(true);
        // Waiting for the first poll makes the pause land between polls.
        await(() -> server.received("/attribution").size() == 1, 5000);
        manager.pauseAttributionRetry();
        Thread.sleep(3000);
        // Three seconds with no second request and no callback show that polling stopped.
        assertEquals(1, server.received("/attribution").size());
        assertNull(callback.get());

        // The record is added while paused, so the first poll after resume finds it. That is the
        // second request, and it answers "late".
        server.addClickRecord("data", SdkTestSupport.distinctId(), new JSONObject().put("channel", "late"));
        manager.resumeAttributionRetry();
        assertEquals("late", ((JSONObject) callback.next()).getString("channel"));
        assertEquals(2, server.received("/attribution").size());
    }

    @Test
    public void theSocketStackCarriesARequestWhenConfiguredAndSwitchedOn() throws Exception {
        SdkTestSupport.initialize(server, config -> config.setSocketAddress(server.socketAddress()));
        // isEnableSocket reads this setting on each call, so saving it after initialize still
        // takes effect. The socket host comes from the configured socket address.
        SdkTestSupport.saveSetting("enableSocket", 1);
        server.addClickRecord("data", SdkTestSupport.distinctId(), new JSONObject().put("channel", "tcp"));
        AttributionManager manager = new AttributionManager();
        manager.init(callback);
        manager.requestAttribution(false);
        assertEquals("tcp", ((JSONObject) callback.next()).getString("channel"));
        // The log record with code 20023 is sent after the callback, so the test waits for it
        // before checking its request_type.
        await(() -> server.received("/log").stream().anyMatch(log -> log.optInt("code") == 20023), 5000);
        JSONObject consumeLog = server.received("/log").stream().filter(log -> log.optInt("code") == 20023).findFirst().get();
        assertEquals("socket", consumeLog.getString("request_type"));
    }
}
