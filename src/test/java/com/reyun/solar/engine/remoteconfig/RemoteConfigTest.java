/*
 * Robolectric tests for RemoteConfigManager against the test server. Before each test the server
 * is loaded with four parameters typed 1 to 4 (a string, a number, a boolean and a JSON object)
 * and one experiment with two groups. The tests cover fetching one key, all keys and an experiment
 * group, user and caller defaults, request properties, and the analytics switch. Each test
 * initializes the SDK with its own config and calls rcInitialize. Callback results land in one
 * AtomicReference that awaitResult polls.
 */
package com.reyun.solar.engine.remoteconfig;

import static com.reyun.solar.engine.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.reyun.solar.engine.SdkTestSupport;
import com.reyun.solar.engine.remoteconfig.db.SeDbManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.SdkServerStandIn;

/**
 * rcInitialize works once per process, so its test runs first (the names set the order) and the
 * others find it done.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteConfigTest {
    private static final String ALL = RemoteConfigManager.PARAM_KEY_FETCH_ALL;
    /**
     * The same singleton serves every test in the run, so stored values and defaults carry over
     * from one test to the next.
     */
    private final RemoteConfigManager manager = RemoteConfigManager.getInstance();
    private final AtomicReference<Object> result = new AtomicReference<>();
    private SdkServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        server.addParameter("title", 1, "Hello");
        server.addParameter("level", 2, 7);
        server.addParameter("vip", 3, true);
        server.addParameter("theme", 4, new JSONObject().put("color", "red"));
        // The experiment "price" is type 2 with entity "exp-1". The experiment test pairs group
        // g-a with 10 and g-b with 20.
        server.addExperiment("price", 2, "exp-1", new String[]{"g-a", "g-b"}, new Object[]{10, 20});
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void initialize(boolean enableAnalytics) {
        SdkTestSupport.initialize(server, config -> config.setEnableAnalytics(enableAnalytics));
        manager.rcInitialize();
    }

    private Object awaitResult() throws InterruptedException {
        // Polls for up to 10 s. result must be set back to null before reuse, as the tests do
        // between fetches.
        await(() -> result.get() != null, 10000);
        return result.get();
    }

    @Test
    public void a_rcInitializeFetchesEveryParameterForFastFetches() throws Exception {
        initialize(true);
        // rcInitialize fetches in the background, so the fast fetch is null until the answer is
        // stored. The count of 1 shows that one request brought every parameter.
        await(() -> manager.fastFetchRemoteConfig("title") != null, 10000);
        assertEquals("Hello", manager.fastFetchRemoteConfig("title"));
        assertEquals(1, server.received("/remote_config").size());
        assertEquals(SdkTestSupport.APP_KEY, server.received("/remote_config").get(0).getString("_appkey"));
    }

    @Test
    public void asyncFetchOfAKeyAnswersAndStoresTheServersValueInItsType() throws Exception {
        initialize(true);
        manager.asyncFetchRemoteConfig("level", result::set);
        assertEquals(7, awaitResult());
        assertEquals("Hello", manager.fastFetchRemoteConfig("title"));
        assertEquals(Integer.valueOf(7), manager.fastFetchRemoteConfig("level", 0));
        assertEquals(true, manager.fastFetchRemoteConfig("vip"));
        assertEquals("red", ((JSONObject) manager.fastFetchRemoteConfig("theme")).getString("color"));
        // This test's server is new and rcInitialize no longer fetches. The single request counted
        // is the async fetch, which stored all four parameters.
        assertEquals(1, server.received("/remote_config").size());
    }

    @Test
    public void missingKeyAnswersTheUserDefaultThenTheCallersAndWrongTypesAreDropped() throws Exception {
        initialize(true);
        // "greeting" is kept as type 1 with "Hi". "count" claims type 2 but holds "three" and is
        // dropped, so its fetch answers the caller's 5 and its fast fetch null.
        manager.setRemoteDefaultConfig(new JSONArray()
                .put(new JSONObject().put("name", "greeting").put("type", 1).put("value", "Hi"))
                .put(new JSONObject().put("name", "count").put("type", 2).put("value", "three")));
        manager.asyncFetchRemoteConfig("greeting", "caller", result::set);
        assertEquals("Hi", awaitResult());
        result.set(null);
        manager.asyncFetchRemoteConfig("count", 5, result::set);
        assertEquals(5, awaitResult());
        assertNull(manager.fastFetchRemoteConfig("count"));

        // Neither an empty array nor null clears the earlier defaults; "greeting" still answers
        // "Hi".
        manager.setRemoteDefaultConfig(new JSONArray());
        manager.setRemoteDefaultConfig(null);
        assertEquals("Hi", manager.fastFetchRemoteConfig("greeting"));
    }

    @Test
    public void fetchAllAnswersEveryNameAndValue() throws Exception {
        initialize(true);
        manager.asyncFetchRemoteConfig(result::set);
        JSONObject all = (JSONObject) awaitResult();
        assertEquals("Hello", all.get("title"));
        assertEquals(7, all.get("level"));
        assertEquals("red", all.getJSONObject("theme").getString("color"));
        JSONObject fast = manager.fastFetchRemoteConfig();
        // The all-keys callback and the no-argument fast fetch yield the same JSON text.
        assertEquals(all.toString(), fast.toString());
    }

    @Test
    public void anExperimentAnswersItsGroupKeepsItAndReportsItsExposureOnce() throws Exception {
        initialize(true);
        manager.asyncFetchRemoteConfig("price", result::set);
        Object price = awaitResult();
        // The group is not fixed in advance, so either value passes and is then mapped back to its
        // group name.
        assertTrue(price.equals(10) || price.equals(20));
        String group = price.equals(10) ? "g-a" : "g-b";
        String distinctId = SdkTestSupport.distinctId();
        assertTrue(SeDbManager.getInstance().isReportShuntEvent(distinctId, group, "exp-1", SdkTestSupport.APP_KEY));
        assertEquals(price, manager.fastFetchRemoteConfig("price"));
        await(() -> SdkTestSupport.logRecords(server, 20040) >= 1, 5000);
        // The extra 300 ms gives a second exposure log time to arrive, so finding exactly one is
        // meaningful.
        Thread.sleep(300);
        assertEquals(1, SdkTestSupport.logRecords(server, 20040));

        result.set(null);
        // Fetching every key with an empty default forces a new request. Its experiment_history
        // carries the kept group, and price is unchanged.
        manager.asyncFetchRemoteConfig(ALL, new JSONObject(), result::set);
        awaitResult();
        List<JSONObject> requests = server.received("/remote_config");
        JSONObject history = requests.get(requests.size() - 1).getJSONArray("experiment_history").getJSONObject(0);
        assertEquals("exp-1", history.getString("entity_id"));
        assertEquals(group, history.getString("group_id"));
        assertEquals(price, manager.fastFetchRemoteConfig("price"));
    }

    @Test
    public void propertiesGoInTheNextRequestAndEmptyOnesAreRefused() throws Exception {
        initialize(true);
        manager.setRemoteConfigEventProperties(new JSONObject().put("stage", 3));
        manager.setRemoteConfigUserProperties(new JSONObject().put("tier", "gold"));
        // The empty object and null are refused, so stage 3 and tier gold are what the next
        // request sends.
        manager.setRemoteConfigEventProperties(new JSONObject());
        manager.setRemoteConfigUserProperties(null);
        manager.asyncFetchRemoteConfig("title", result::set);
        awaitResult();
        List<JSONObject> requests = server.received("/remote_config");
        JSONObject body = requests.get(requests.size() - 1);
        assertEquals(3, body.getJSONObject("event_properties").getInt("stage"));
        assertEquals("gold", body.getJSONObject("user_properties").getString("tier"));
    }

    @Test
    public void analyticsSwitchedOffBlocksEveryCall() throws Exception {
        initialize(false);
        manager.asyncFetchRemoteConfig("title", "mine", result::set);
        // With analytics off, the callback runs synchronously with the caller's default, so result
        // is read without waiting. The other calls answer null or the default, and no request
        // reaches the server.
        assertEquals("mine", result.get());
        AtomicReference<Boolean> called = new AtomicReference<>(false);
        manager.asyncFetchRemoteConfig("title", data -> called.set(data == null));
        assertTrue(called.get());
        called.set(false);
        manager.asyncFetchRemoteConfig(data -> called.set(data == null));
        assertTrue(called.get());
        assertNull(manager.fastFetchRemoteConfig("title"));
        assertEquals("mine", manager.fastFetchRemoteConfig("title", "mine"));
        assertNull(manager.fastFetchRemoteConfig());
        assertFalse(server.received("/remote_config").size() > 0);
    }
}
