package com.reyun.solar.engine.attribution;

import static com.reyun.solar.engine.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.reyun.solar.engine.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.SdkServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private SdkServerStandIn server;
    private final AtomicReference<Object> result = new AtomicReference<>();

    private final AttributionManager.OnAttributionCallback callback = new AttributionManager.OnAttributionCallback() {
        @Override
        public void onAttributionSuccess(JSONObject attributionData) {
            result.set(attributionData);
        }

        @Override
        public void onAttributionFail(int errorCode) {
            result.set(errorCode);
        }
    };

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
        server.addClickRecord("data", SdkTestSupport.distinctId(), new JSONObject().put("channel", "ads-1"));
        AttributionManager manager = new AttributionManager();
        manager.init(callback);
        manager.requestAttribution(true);
        await(() -> result.get() != null, 10000);
        assertEquals("ads-1", ((JSONObject) result.get()).getString("channel"));
        assertEquals("ads-1", manager.getAttributionData().getString("channel"));

        AttributionManager next = new AttributionManager();
        assertEquals("ads-1", next.getAttributionData().getString("channel"));
        assertEquals(1, server.received("/attribution").size());
    }
}
