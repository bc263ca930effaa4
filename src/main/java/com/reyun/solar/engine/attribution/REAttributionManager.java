/*
 * Fetches the RE attribution result once and hands it to registered callbacks, either from the
 * cached copy in preferences or from network requests retried on a shared timer.
 * requestAttribution builds and queues a request under requestBuildLock. Its reply arrives at
 * handlerResponse or handlerError, which either end the flow through handlerAttributionSuccess or
 * handlerAttributionFailed, or call checkAndRetry to schedule another attempt. alreadyCallback
 * lets that shared ending run at most once per instance. requestInFlight with inFlightRequest
 * allows one polling request at a time, and retryScheduled allows one pending timer.
 * pauseAttributionRetry and resumeAttributionRetry stop and restart polling around background
 * state.
 */
package com.reyun.solar.engine.attribution;

import android.text.TextUtils;
import android.util.Pair;

import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.core.DomainNameManager;
import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;
import com.reyun.solar.engine.network.toolbox.NetworkStackManager;
import com.reyun.solar.engine.network.toolbox.Volley;
import com.reyun.solar.engine.setting.SettingManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class REAttributionManager {

    private static final String TAG = "REAttrManager";

    /**
     * Error codes passed here are 1100 when attribution is disabled, 1004 when the validity window
     * has passed, 1002 when the retry limit is reached, or a server status in the range 100 to
     * 199.
     */
    public interface OnREAttributionCallback {

        void onAttributionSuccess(JSONObject data);

        void onAttributionFail(int errorCode);
    }

    /**
     * 当前重试次数
     */
    private volatile int currentRetryCount = 0;

    /**
     * 最近一次调度重试的时间
     */
    private long lastRequestTs = 0;

    /**
     * 是否开启轮询请求
     */
    private volatile boolean enablePolling;

    /**
     * 回调监听
     */
    private final List<OnREAttributionCallback> attributionListeners = new CopyOnWriteArrayList<>();

    /**
     * 回调只调用一次
     */
    private final AtomicBoolean alreadyCallback = new AtomicBoolean(false);

    /**
     * 轮询重试调度单飞标记
     */
    private final AtomicBoolean retryScheduled = new AtomicBoolean(false);

    /**
     * 串行化构造、注册和发起轮询请求
     */
    private final Object requestBuildLock = new Object();

    /**
     * 轮询请求单飞标记
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);

    /**
     * 最大重试次数
     */
    private volatile int maxRetryCount;

    /**
     * 当前持有单飞锁的轮询请求
     */
    private volatile Request<?> inFlightRequest;

    /**
     * 处于后台时停止轮询
     */
    private volatile boolean isAppInBackground = false;

    /**
     * Key of this manager's entry in the shared engine timer; it is nulled when the timer is
     * cancelled and regenerated by checkAndRetry when empty.
     */
    private String timerID = UUID.randomUUID().toString();

    /**
     * 归因数据
     */
    private volatile JSONObject attributionData;

    /**
     * Loads the cached success result so later calls can answer at once; if the cached text fails
     * to parse, attributionData stays null and the network path is used.
     */
    public REAttributionManager() {
        String data = SharedPreferenceManager.getInstance().getString("fast_attribution_re_cache", "");
        if (!TextUtils.isEmpty(data)) {
            try {
                attributionData = new JSONObject(data);
            } catch (Exception e) {
                SolarEngineLogger.error(TAG, "REAttributionManager init error", e);
            }
        }
    }

    /**
     * Adds the callback without the disabled or cached checks that addREAttributionListener makes;
     * a null entry is stored but skipped when listeners are notified.
     */
    public void init(OnREAttributionCallback callback) {
        attributionListeners.add(callback);
    }

    /**
     * Clearing retryScheduled together with the timer keeps the single-pending-timer flag from
     * staying set after the timer entry is gone.
     */
    private void cancelRetryTimer() {
        retryScheduled.set(false);
        if (timerID != null) {
            if (SolarEngine.getInstance().getTimer() != null) {
                SolarEngine.getInstance().getTimer().unregisterTimer(timerID);
            }
            timerID = null;
        }
    }

    /**
     * The background flag makes checkAndRetry and any timer callback that still fires return
     * early, so no request is sent while backgrounded.
     */
    public void pauseAttributionRetry() {
        isAppInBackground = true;
        retryScheduled.set(false);
        if (timerID != null) {
            SolarEngine.getInstance().getTimer().unregisterTimer(timerID);
            timerID = null;
        }
    }

    /**
     * Restarts only when polling was on and the app had been paused; the retry forces HTTP and
     * passes a null source, which isPollingRequest accepts.
     */
    public void resumeAttributionRetry() {
        if (alreadyCallback.get() || attributionData != null) {
            return;
        }
        if (isAppInBackground && enablePolling) {
            isAppInBackground = false;
            checkAndRetry(true, null);
        }
        // Reset even when no retry was started, so a later checkAndRetry is not blocked by a stale
        // background flag.
        isAppInBackground = false;
    }

    /**
     * A missing config counts as enabled; only an existing config that turns attribution off
     * returns true.
     */
    private boolean isAttributionDisabled() {
        SolarEngineConfig config = SolarEngine.getInstance().getConfig();
        return config != null && !config.isEnableAttribution();
    }

    /**
     * 请求归因数据
     *
     * @param polling 是否为轮询请求
     */
    public void requestAttribution(boolean polling) {
        SolarEngineLogger.debug(TAG, "Separated attribution re: " + (attributionData == null ? "not exist" : attributionData) + ",polling:" + polling);
        // Checks run in a fixed order: disabled fails with 1100, a cached result succeeds at once,
        // and a finished flow does nothing.
        if (isAttributionDisabled()) {
            handlerAttributionFailed(1100, null);
            return;
        }
        if (attributionData != null) {
            handlerAttributionSuccess(attributionData);
            return;
        }
        if (alreadyCallback.get()) {
            return;
        }
        if (polling) {
            // The polling flag is sticky for the instance and is what lets checkAndRetry schedule
            // timers.
            enablePolling = true;
        }
        // Early exit without taking the lock; the compareAndSet below makes the final decision.
        if (polling && requestInFlight.get()) {
            return;
        }

        int attValidity = SettingManager.getInstance().getInt("attValidity", 15);
        long firstRequestTime = SharedPreferenceManager.getInstance().getLong("first_request_fast_attribution_re_time", 0L);
        // attValidity is in days, counted from the first sent request. The cast to long is needed
        // because 25 days is 2,160,000,000 ms, above the int maximum; with the default 15
        // (1,296,000,000 ms) a call 16 days after the first send fails with 1004.
        if (firstRequestTime > 0 && System.currentTimeMillis() - firstRequestTime > (long) attValidity * 24 * 60 * 60 * 1000) {
            SolarEngineLogger.debug(TAG, "requestAttribution exceed attValidity: " + attValidity);
            handlerAttributionFailed(1004, null);
            return;
        }

        Request<?> current = null;
        boolean requestSent = false;
        boolean exceedRetryLimit = false;
        try {
            synchronized (requestBuildLock) {
                // Rechecked under the lock because a reply on another thread may have finished the
                // flow since the checks above.
                if (attributionData != null || alreadyCallback.get()) {
                    return;
                }
                // The limit is read from settings on every call, with 15 as the default, and is
                // shared with checkAndRetry.
                maxRetryCount = SettingManager.getInstance().getInt("attRetryLimit", 15);
                if (currentRetryCount >= maxRetryCount) {
                    exceedRetryLimit = true;
                } else {
                    // Only polling requests claim the single-flight flag and become
                    // inFlightRequest, so replies to non-polling requests never trigger a retry.
                    if (polling && !requestInFlight.compareAndSet(false, true)) {
                        return;
                    }

                    // The count rises before the body is built, so isLastPoll sees the new value;
                    // with a limit of 15, the attempt that moves it from 14 to 15 is sent with
                    // is_last_poll true.
                    currentRetryCount++;
                    Pair<JSONObject, String> pair = prepareRequestBody();
                    SolarEngineLogger.debug(TAG, "requestREAttribution body: " + (pair.first == null ? "null" : pair.first.toString()) + " si: " + pair.second);
                    current = createAttributionRequest(pair.first, pair.second);
                    if (polling) {
                        inFlightRequest = current;
                    }
                    // The first attempt may use the socket stack; only retries after an error or a
                    // resume force HTTP.
                    current.setNetworkStackManager(createNetworkStack(false));
                    Volley.newCommonRequestQueue().add(current);
                    requestSent = true;
                }
            }
            // The limit failure is reported after leaving the lock, so listener code does not run
            // while requestBuildLock is held here.
            if (exceedRetryLimit) {
                handlerAttributionFailed(1002, null);
                return;
            }
            // The first-send time is written once, so the validity window is measured from the
            // first request that was actually queued.
            if (requestSent && firstRequestTime <= 0) {
                SharedPreferenceManager.getInstance().putLong("first_request_fast_attribution_re_time", System.currentTimeMillis());
            }
        } catch (Exception e) {
            if (!requestSent) {
                // Gives back the single-flight claim when building or queuing failed; with current
                // still null, releaseRequest clears the flag only if no request is tracked.
                releaseRequest(current);
            }
            SolarEngineLogger.error(TAG, "REAttributionManager requestAttribution error", e);
        }
    }

    /**
     * A retry is dropped when the source is not the tracked polling request. Reaching the limit
     * fails with 1002. Otherwise a timer is scheduled only while polling is on and the app is in
     * the foreground.
     */
    private void checkAndRetry(boolean useHttp, Request<?> sourceRequest) {
        if (alreadyCallback.get() || attributionData != null) {
            return;
        }
        if (!isPollingRequest(sourceRequest)) {
            return;
        }
        if (currentRetryCount >= maxRetryCount) {
            handlerAttributionFailed(1002, sourceRequest);
            return;
        }
        if (!enablePolling) {
            return;
        }
        if (isAppInBackground) {
            SolarEngineLogger.error(TAG, "checkAndRetry is App In Background, stop task");
            return;
        }
        lastRequestTs = System.currentTimeMillis();

        if (Objects.isEmpty(timerID)) {
            timerID = UUID.randomUUID().toString();
        }

        // Several replies can arrive for one cycle; only the first one to set the flag schedules a
        // timer.
        if (!retryScheduled.compareAndSet(false, true)) {
            SolarEngineLogger.debug(TAG, "retry already scheduled, skip duplicate response");
            return;
        }

        // Example: with the default limit of 15, the timer started at counts 1 to 6 waits 2 s and
        // at counts 7 to 14 waits 10 s.
        int taskTime = (currentRetryCount < 7) ? 2 * 1000 : 10 * 1000;
        SolarEngine.getInstance().getTimer().registerTimer(timerID, taskTime, id -> {
            // Cleared first so the reply to the request sent below can schedule the next timer.
            retryScheduled.set(false);
            if (isAppInBackground || alreadyCallback.get() || attributionData != null) {
                return;
            }
            synchronized (requestBuildLock) {
                // A polling request still awaiting its reply keeps its claim, and this tick sends
                // nothing.
                if (!requestInFlight.compareAndSet(false, true)) {
                    return;
                }
                if (currentRetryCount >= maxRetryCount) {
                    // The claim taken just above is released before failing, since no request will
                    // be sent to release it.
                    requestInFlight.set(false);
                    handlerAttributionFailed(1002, null);
                    return;
                }

                currentRetryCount++;
                Request<?> current = null;
                try {
                    Pair<JSONObject, String> pair = prepareRequestBody();
                    SolarEngineLogger.debug(TAG, "requestREAttribution body: " + (pair.first == null ? "null" : pair.first.toString()) + " si: " + pair.second);
                    current = createAttributionRequest(pair.first, pair.second);
                    inFlightRequest = current;
                    // useHttp=true forces the HTTP stack instead of the socket stack after
                    // an error or a resume.
                    current.setNetworkStackManager(createNetworkStack(useHttp));
                    Volley.newCommonRequestQueue().add(current);
                } catch (Exception e) {
                    releaseRequest(current);
                    SolarEngineLogger.error(TAG, "REAttributionManager retry error", e);
                }
            }
        });
    }

    /**
     * A null source stands for an internal trigger (a resume), while a real request counts only if
     * it is the one holding the single-flight claim.
     */
    private boolean isPollingRequest(Request<?> sourceRequest) {
        return sourceRequest == null || sourceRequest == inFlightRequest;
    }

    private void handlerResponse(JSONObject response, Request<?> sourceRequest) {
        try {
            SolarEngineLogger.debug(TAG, "Separated attribution re response: " + response);
            logRecordConsume(sourceRequest, false);
            if (response != null && response.has("status")) {
                int status = response.optInt("status");
                // Status 100 to 199 ends the flow with that status as the error code. Status 0
                // with a non-empty re_data succeeds. Any other status, or a reply without status,
                // goes to checkAndRetry.
                if (status >= 100 && status < 200) {
                    // A late reply from a request other than the tracked one must not end the flow
                    // while a polling request or a retry timer is still pending.
                    if (!isPollingRequest(sourceRequest) && (requestInFlight.get() || retryScheduled.get())) {
                        return;
                    }
                    handlerAttributionFailed(status, sourceRequest);
                } else if (status == 0) {
                    JSONObject reData = response.optJSONObject("re_data");
                    if (reData != null && reData.length() > 0) {
                        handlerAttributionSuccess(reData);
                    } else {
                        checkAndRetry(false, sourceRequest);
                    }
                } else {
                    checkAndRetry(false, sourceRequest);
                }
            } else {
                checkAndRetry(false, sourceRequest);
            }
        } finally {
            // Runs on every branch, so the single-flight claim is released even when a listener or
            // retry step throws.
            releaseRequest(sourceRequest);
        }
    }

    private void handlerError(VolleyError error, Request<?> sourceRequest) {
        try {
            SolarEngineLogger.debug(TAG, "Separated attribution re error: type = " + error.getClass().getSimpleName() + " statusCode = " + (error.networkResponse == null ? "null" : error.networkResponse.statusCode) + " response = " + (error.networkResponse == null ? "null" : Arrays.toString(error.networkResponse.data)));
            // The retry forces the HTTP stack; the failed duration is logged as -1 after
            // scheduling.
            checkAndRetry(true, sourceRequest);
            logRecordConsume(sourceRequest, true);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "handlerError exception", e);
        } finally {
            releaseRequest(sourceRequest);
        }
    }

    private void handlerAttributionSuccess(JSONObject data) {
        // The compareAndSet makes success and failure mutually exclusive and one-shot, even when
        // replies race.
        if (!alreadyCallback.compareAndSet(false, true)) {
            return;
        }
        attributionData = data;
        // Persisting the result lets a new manager load it in its constructor and answer without a
        // request.
        SharedPreferenceManager.getInstance().putString("fast_attribution_re_cache", attributionData.toString());
        cancelRetryTimer();
        for (OnREAttributionCallback listener : attributionListeners) {
            if (listener != null) {
                try {
                    listener.onAttributionSuccess(data);
                } catch (Exception ex) {
                    SolarEngineLogger.error(TAG, "onAttributionSuccess callback error", ex);
                }
            }
        }
    }

    private void handlerAttributionFailed(int errorCode, Request<?> sourceRequest) {
        if (!alreadyCallback.compareAndSet(false, true)) {
            return;
        }
        // The failure is not cached, so only this instance stays finished; a new instance with no
        // cached result will request again.
        cancelRetryTimer();
        for (OnREAttributionCallback listener : attributionListeners) {
            if (listener != null) {
                try {
                    listener.onAttributionFail(errorCode);
                } catch (Exception ex) {
                    SolarEngineLogger.error(TAG, "onAttributionFail callback error", ex);
                }
            }
        }
        logRecordFailed(errorCode, sourceRequest);
    }

    /**
     * When disabled, the callback gets 1100 at once and is not registered. With a cached result it
     * gets the data at once. Otherwise it waits in the list for the one-shot notification.
     */
    public void addREAttributionListener(OnREAttributionCallback callback) {
        if (isAttributionDisabled()) {
            if (callback != null) {
                try {
                    callback.onAttributionFail(1100);
                } catch (Exception ex) {
                    SolarEngineLogger.error(TAG, "onAttributionFail callback error", ex);
                }
            }
            return;
        }
        if (attributionData != null) {
            try {
                callback.onAttributionSuccess(attributionData);
            } catch (Exception ex) {
                SolarEngineLogger.error(TAG, "onAttributionSuccess callback error", ex);
            }
            return;
        }
        if (callback != null) {
            attributionListeners.add(callback);
        }
    }

    /**
     * Returns null while attribution is disabled even if a result is cached.
     */
    public JSONObject getREAttributionData() {
        if (isAttributionDisabled()) {
            return null;
        }
        return attributionData;
    }

    private Pair<JSONObject, String> prepareRequestBody() {
        // Passes the live counters, so the last-poll marker follows the current retry state.
        return SeparatedAttributionUtil.composeBody(SeparatedAttributionUtil.isLastPoll(enablePolling, currentRetryCount, maxRetryCount));
    }

    private SeparatedAttributionRequest createAttributionRequest(JSONObject body, String si) {
        // Replies and errors from this request are routed to handlerResponse and handlerError,
        // which match the request against inFlightRequest.
        SeparatedAttributionRequest request = new SeparatedAttributionRequest(body, this::handlerError, this::handlerResponse);
        Map<String, String> headers = SolarEngineUtils.getRequestHeader();
        // Sig carries the HMAC produced by composeBody for the same body.
        headers.put("Sig", si);
        request.setHeader(headers);
        request.setParams(new HashMap<>());
        request.setShouldRetryConnectionErrors(true);
        request.setShouldRetryServerErrors(true);
        request.setShouldRetryUnKnownHostErrors(true);
        return request;
    }

    /**
     * isErrorOccurred=true always picks the HTTP stack. The socket stack is used only when it is
     * enabled and the RE attribution domain has a socket host.
     */
    private NetworkStackManager createNetworkStack(boolean isErrorOccurred) {
        boolean isEnableSocketRequest = SolarEngineUtils.isEnableSocket();
        if (isErrorOccurred) {
            isEnableSocketRequest = false;
        }

        NetworkStackManager.Builder builder = null;
        NetworkStackManager.SolarEngineStack attributionStack = null;
        if (!Objects.isEmpty(DomainNameManager.getInstance().getDomainName(DomainNameManager.TYPE_RE_ATTRIBUTION).getDomainNameSocket()) && isEnableSocketRequest) {
            builder = new NetworkStackManager.Builder();
            // tcpTimeout is in seconds; a zero or negative value falls back to 30,000 ms, for
            // example a setting of 0 gives 0 and then 30,000.
            int attributionTCPTimeout = SettingManager.getInstance().getInt("tcpTimeout", 30) * 1000;
            attributionStack = SolarEngineUtils.createSocketStack(DomainNameManager.TYPE_RE_ATTRIBUTION, attributionTCPTimeout <= 0 ? 30 * 1000 : attributionTCPTimeout);
        } else {
            builder = new NetworkStackManager.Builder();
            // attTimeout is also in seconds, with 60,000 ms as the fallback for values of zero or
            // below.
            int attTimeout = SettingManager.getInstance().getInt("attTimeout", 60) * 1000;
            attributionStack = SolarEngineUtils.createHttpStack(DomainNameManager.TYPE_RE_ATTRIBUTION, attTimeout <= 0 ? 60 * 1000 : attTimeout);
        }
        return builder.addNetworkStack(attributionStack, true).addDefaultStackMaxRetryCount(1).build();
    }

    /**
     * Only the request that holds the claim can release it, so a superseded or non-polling request
     * cannot free the slot of a newer polling request.
     */
    private void releaseRequest(Request<?> sourceRequest) {
        synchronized (requestBuildLock) {
            if (sourceRequest == null) {
                if (inFlightRequest == null) {
                    requestInFlight.set(false);
                }
                return;
            }
            if (inFlightRequest == sourceRequest) {
                inFlightRequest = null;
                requestInFlight.set(false);
            }
        }
    }

    /**
     * Sends event 20031 with the error code. Any exception while reporting is logged and
     * swallowed, so reporting cannot break the failure path.
     */
    private void logRecordFailed(int errorCode, Request<?> request) {
        try {
            String requestType;
            if (Objects.isNull(request) || Objects.isNull(request.getNetworkStackManager()) || Objects.isNull(request.getNetworkStackManager().getStack())) {
                requestType = "http";
            } else {
                // The HTTP stack type is reported as http, and any other type as socket. A missing
                // request or stack defaults to http.
                requestType = request.getNetworkStackManager().getStack().getType() == NetworkStackManager.SolarEngineStack.TYPE_HTTP ? "http" : "socket";
            }
            LogReporter.createLogReporter(20031)
                    .with("request_type", requestType)
                    .with("record_msg", "get attribution failed,errorCode:" + errorCode)
                    .with("class_name", "AttributionManager")
                    .with("function_name", "AttributionFailed()")

                    .track();
        } catch (Exception ex) {
            SolarEngineLogger.error(TAG, "logRecordFailed", ex);
        }
    }

    /**
     * Sends event 20033 with stack type, host and duration, where -1 marks an error; a null
     * request is not reported.
     */
    private void logRecordConsume(Request<?> request, boolean isFail) {
        if (request == null) {
            return;
        }
        try {
            long cost = isFail ? -1L : request.getDuration();
            LogReporter.createLogReporter(20033)
                    .with("request_type", request.getNetworkStackManager().getStack().getType() == NetworkStackManager.SolarEngineStack.TYPE_HTTP ? "http" : "socket")
                    .with("user_domain", request.getNetworkStackManager().getStack().getHost())
                    .with("api_request_duration", cost)
                    .with("function_name", "requestAttribution()")

                    .track();
        } catch (Exception ex) {
            SolarEngineLogger.error(TAG, "logRecordConsume", ex);
        }
    }
}
