/*
 * Fetches ad attribution data, caches it in shared preferences, and notifies registered listeners
 * at most once with either success or failure. requestAttribution builds and enqueues a request
 * under requestBuildLock, and the request's callbacks come back through handlerResponse or
 * handlerError. Those callbacks either end the flow with a success or a failure, or hand off to
 * checkAndRetry, which schedules another attempt on the engine timer. alreadyCallback gates every
 * final notification, requestInFlight and inFlightRequest track the single polling request, and
 * retryScheduled keeps pending timers to one. pauseAttributionRetry and resumeAttributionRetry
 * stop and restart retries as the app moves between background and foreground.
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

public class UAAttributionManager {
    // LOG标识
    private static final String TAG = "UAAttrManager";
    // 请求次数
    private volatile int currentRetryCount = 0;
    // 最大尝试次数
    private volatile int maxRetryCount;
    // 上一次请求的时间戳
    private long lastRequestTs = 0;
    // 广告归因信息缓存
    private volatile JSONObject attributionData;
    // 广告归因回调监听
    private final List<OnUAAttributionCallback> attributionListeners = new CopyOnWriteArrayList<>();
    // 是否已经回调
    private final AtomicBoolean alreadyCallback = new AtomicBoolean(false);
    // 是否存在重试任务
    private final AtomicBoolean retryScheduled = new AtomicBoolean(false);
    // 重试定时器ID
    private String timerID = UUID.randomUUID().toString();
    // 构建请求的锁
    private final Object requestBuildLock = new Object();
    // 是否正在请求中
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    // 当前有效的轮询请求
    private volatile Request<?> inFlightRequest;
    // 是否启用轮询
    private volatile boolean enablePolling;
    // 应用是否处于后台
    private volatile boolean isAppInBackground = false;

    /**
     * 广告归因回调接口定义
     *
     */
    public interface OnUAAttributionCallback {

        /**
         * 归因成功
         *
         * @param data。归因数据
         */
        void onAttributionSuccess(JSONObject data);

        /**
         * 归因失败
         *
         * @param errorCode：错误码
         */
        void onAttributionFail(int errorCode);
    }

    /**
     * Restores attribution data cached by an earlier success, so requestAttribution can report it
     * without going to the network; a parse failure is only logged and leaves attributionData
     * null, so a fresh request is made instead.
     */
    public UAAttributionManager() {
        String jsonStr = SharedPreferenceManager.getInstance().getString("fast_attribution_ua_cache", "");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                this.attributionData = new JSONObject(jsonStr);
            } catch (Exception e) {
                SolarEngineLogger.error(TAG, "UAAttributionManager init error", e);
            }
        }
    }

    /**
     * 取消当前定时重试任务，重置重试触发标志
     */
    private void cancelRetryTimer() {
        // Clears retryScheduled before unregistering so that a later checkAndRetry can schedule
        // again; timerID is set to null here and regenerated by checkAndRetry when needed.
        retryScheduled.set(false);
        if (timerID != null) {
            if (SolarEngine.getInstance().getTimer() != null) {
                SolarEngine.getInstance().getTimer().unregisterTimer(timerID);
            }
            timerID = null;
        }
    }

    /**
     * 检查是否需要重试请求
     *
     * @param useHttp 是否使用HTTP协议进行重试
     */
    private void checkAndRetry(boolean useHttp, final Request<?> targetRequest) {
        // The guards run in a fixed order: stop once a result was reported or data exists, ignore
        // responses from requests that are not the current polling one, report failure 1002 when
        // attempts are used up (this happens even if polling is off), and only then require
        // polling and foreground.
        if (alreadyCallback.get()) {
            return;
        }
        if (attributionData != null) {
            return;
        }
        // A request from a non-polling call is never stored in inFlightRequest, so its empty or
        // erroneous responses end here without scheduling a retry.
        if (!isPollingRequest(targetRequest)) {
            return;
        }
        if (currentRetryCount >= maxRetryCount) {
            handlerAttributionFailed(1002, targetRequest);
            return;
        }
        if (!enablePolling) {
            return;
        }
        // Retries stop while the app is in the background; resumeAttributionRetry calls back into
        // this method once the app returns to the foreground.
        if (isAppInBackground) {
            SolarEngineLogger.error(TAG, "checkAndRetry is App In Background, stop task");
            return;
        }
        lastRequestTs = System.currentTimeMillis();
        // cancelRetryTimer and pauseAttributionRetry null the timer ID, so a new one is generated
        // before registering again.
        if (Objects.isEmpty(timerID)) {
            timerID = UUID.randomUUID().toString();
        }
        // Only one retry may be pending at a time; a second response arriving before the timer
        // fires is dropped here.
        if (!retryScheduled.compareAndSet(false, true)) {
            SolarEngineLogger.debug(TAG, "retry already scheduled, skip duplicate response");
            return;
        }
        // The delay depends on attempts already made: with currentRetryCount 3 the next attempt
        // waits 2000 ms, and from 7 on it waits 10000 ms.
        SolarEngine.getInstance().getTimer().registerTimer(timerID, currentRetryCount < 7 ? 2000 : 10000, id -> {
            // Reset first so that the response to the request started below can schedule the next
            // retry.
            retryScheduled.set(false);
            // 如果是后台， alreadyCallback 或 data返回存在，则不重试
            if (isAppInBackground || alreadyCallback.get() || attributionData != null) {
                return;
            }
            synchronized (requestBuildLock) {
                // If a polling request is still running, this tick starts nothing; that request's
                // own response decides what happens next.
                if (!requestInFlight.compareAndSet(false, true)) {
                    return;
                }
                // The count is checked again under the lock because another call may have used up
                // the last attempt while the timer was waiting; the in-flight flag is cleared
                // before the failure is reported.
                if (currentRetryCount >= maxRetryCount) {
                    requestInFlight.set(false);
                    handlerAttributionFailed(1002, null);
                    return;
                }
                // The count is incremented before the body is built, so
                // SeparatedAttributionUtil.isLastPoll sees the number of the attempt being sent.
                currentRetryCount++;
                SeparatedAttributionRequest req = null;
                try {
                    Pair<JSONObject, String> pair = prepareRequestBody();
                    SolarEngineLogger.debug(TAG, "requestUAAttribution body: " + (pair.first == null ? "null" : pair.first.toString()) + " si: " + pair.second);
                    req = createAttributionRequest(pair.first, pair.second);
                    // Recorded before the request is enqueued, so that its response passes
                    // isPollingRequest.
                    inFlightRequest = req;
                    // useHttp is true when the retry follows a network error, which forces the
                    // HTTP stack instead of the socket stack.
                    req.setNetworkStackManager(createNetworkStack(useHttp));
                    Volley.newCommonRequestQueue().add(req);
                } catch (Exception e) {
                    // If building the request failed before req was assigned, releaseRequest(null)
                    // clears the in-flight flag only when no request is recorded as current.
                    releaseRequest(req);
                    SolarEngineLogger.error(TAG, "UAAttributionManager retry error", e);
                }
            }
        });
    }

    /**
     * 请求广告归因数据
     *
     * @param isPolling 是否开启轮询
     */
    public void requestAttribution(boolean isPolling) {
        SolarEngineLogger.debug(TAG, "Separated attribution ua: " + (attributionData == null ? "not exist" : attributionData) + ",polling:" + isPolling);
        // Failure 1100 reaches listeners only if no result was reported before; later calls end at
        // the alreadyCallback check inside the handler.
        if (isAttributionDisabled()) {
            handlerAttributionFailed(1100, null);
            return;
        }
        // Cached data goes through the success path, which also stores it again and notifies every
        // listener once.
        if (attributionData != null) {
            handlerAttributionSuccess(attributionData);
            return;
        }
        if (alreadyCallback.get()) {
            return;
        }
        boolean requestStarted = false;
        SeparatedAttributionRequest request = null;
        // Once set, nothing in this class sets enablePolling back to false, so later non-polling
        // calls still leave retries enabled.
        if (isPolling) {
            enablePolling = true;
        }
        // A quick check without the lock; it is repeated atomically with compareAndSet further
        // down.
        if (isPolling && requestInFlight.get()) {
            return;
        }
        int attValidity = SettingManager.getInstance().getInt("attValidity", 15);
        long firstRequestTime = SharedPreferenceManager.getInstance().getLong("first_request_fast_attribution_ua_time", 0L);
        // The validity window is in days: with the default of 15 it is 15 × 86,400,000 =
        // 1,296,000,000 ms after the first request, and beyond that the call reports failure 1004.
        // A stored value of 0 means no request was ever started.
        if (firstRequestTime > 0 && (System.currentTimeMillis() - firstRequestTime) > attValidity * 24L * 60 * 60 * 1000) {
            SolarEngineLogger.debug(TAG, "requestAttribution exceed attValidity: " + attValidity);
            handlerAttributionFailed(1004, null);
            return;
        }
        try {
            boolean exceedRetryLimit;
            synchronized (requestBuildLock) {
                // Checked again under the lock, because a response may have arrived since the
                // unlocked checks above.
                if (attributionData != null || alreadyCallback.get()) {
                    return;
                }
                // The retry limit is read from settings on every call (default 15), and
                // checkAndRetry uses this value as well.
                maxRetryCount = SettingManager.getInstance().getInt("attRetryLimit", 15);
                exceedRetryLimit = currentRetryCount >= maxRetryCount;
                if (!exceedRetryLimit) {
                    // Only polling calls claim requestInFlight. A non-polling call sends its
                    // request alongside any running one and still uses up an attempt.
                    if (isPolling && !requestInFlight.compareAndSet(false, true)) {
                        return;
                    }
                    currentRetryCount++;
                    Pair<JSONObject, String> pair = prepareRequestBody();
                    SolarEngineLogger.debug(TAG, "requestUAAttribution body: " + (pair.first == null ? "null" : pair.first.toString()) + " si: " + pair.second);
                    request = createAttributionRequest(pair.first, pair.second);
                    if (isPolling) {
                        inFlightRequest = request;
                    }
                    request.setNetworkStackManager(createNetworkStack(false));
                    Volley.newCommonRequestQueue().add(request);
                    requestStarted = true;
                }
            }
            // The failure is reported outside the lock, so listener callbacks never run while
            // requestBuildLock is held.
            if (exceedRetryLimit) {
                handlerAttributionFailed(1002, null);
            } else if (requestStarted && firstRequestTime <= 0) {
                SharedPreferenceManager.getInstance().putLong("first_request_fast_attribution_ua_time", System.currentTimeMillis());
            }
        } catch (Exception e) {
            // After a successful enqueue, the request's own response handler releases it; before
            // that point, this call clears any claim it made.
            if (!requestStarted) {
                releaseRequest(request);
            }
            SolarEngineLogger.error(TAG, "UAAttributionManager requestAttribution error", e);
        }
    }

    /**
     * 初始化方法
     *
     * @param callback 广告归因回调监听器
     */
    public void init(OnUAAttributionCallback callback) {
        // No null check is made here; the notification loops skip null listeners. Nothing is
        // replayed to a listener added this way.
        attributionListeners.add(callback);
    }

    /**
     * 获取广告归因数据
     *
     * @return 广告归因JSON数据，未归因返回null
     */
    public JSONObject getUAAttributionData() {
        // While attribution is disabled, callers get null even if data is cached.
        if (isAttributionDisabled()) {
            return null;
        }
        return attributionData;
    }

    /**
     * 添加广告归因回调监听器
     *
     * @param callback 广告归因回调监听器
     */
    public void addUAAttributionListener(OnUAAttributionCallback callback) {
        // A disabled feature is reported to the new listener at once with 1100, and the listener
        // is not kept.
        if (isAttributionDisabled()) {
            if (callback != null) {
                try {
                    callback.onAttributionFail(1100);
                } catch (Exception e) {
                    SolarEngineLogger.error(TAG, "onAttributionFail callback error", e);
                }
            }
            return;
        }
        // Existing data is delivered to the new listener immediately instead of registering it. A
        // listener added after a failure was reported is stored but receives no callback.
        if (attributionData != null) {
            try {
                callback.onAttributionSuccess(attributionData);
            } catch (Exception e) {
                SolarEngineLogger.error(TAG, "onAttributionSuccess callback error", e);
            }
            return;
        }
        if (callback != null) {
            attributionListeners.add(callback);
        }
    }

    /**
     * 进入后台
     */
    public void pauseAttributionRetry() {
        // Only the pending timer is cancelled. A request already in flight keeps running, and its
        // response stops at the background check in checkAndRetry.
        isAppInBackground = true;
        retryScheduled.set(false);
        if (timerID != null) {
            SolarEngine.getInstance().getTimer().unregisterTimer(timerID);
            timerID = null;
        }
    }

    /**
     * 进入前台
     */
    public void resumeAttributionRetry() {
        if (alreadyCallback.get() || attributionData != null) {
            return;
        }
        // The background flag must be cleared before checkAndRetry, which returns early while it
        // is set. The null request counts as a polling request, and useHttp is true.
        if (isAppInBackground && enablePolling) {
            isAppInBackground = false;
            checkAndRetry(true, null);
        }
        isAppInBackground = false;
    }

    /**
     * 判断归因功能是否已关闭
     *
     * @return true-已关闭，false-未关闭
     */
    private boolean isAttributionDisabled() {
        // A missing config counts as enabled.
        SolarEngineConfig config = SolarEngine.getInstance().getConfig();
        return config != null && !config.isEnableAttribution();
    }

    private boolean isPollingRequest(Request<?> request) {
        // Null stands for calls that did not come from a request callback (timer, resume, direct
        // calls), so those always pass.
        return request == null || request == inFlightRequest;
    }

    /**
     * The flag is cleared only for the request currently recorded as in flight, so a late response
     * from an older or non-polling request cannot free the slot of the active one.
     */
    private void releaseRequest(Request<?> request) {
        synchronized (requestBuildLock) {
            if (request == null) {
                if (inFlightRequest == null) {
                    requestInFlight.set(false);
                }
                return;
            }
            if (inFlightRequest == request) {
                inFlightRequest = null;
                requestInFlight.set(false);
            }
        }
    }

    /**
     * 处理广告归因失败并通知监听器
     *
     * @param errorCode 错误码
     */
    private void handlerAttributionFailed(int errorCode, Request<?> request) {
        // Shares the alreadyCallback flag with the success handler, so whichever outcome comes
        // first wins and every later call of either handler returns here.
        if (!alreadyCallback.compareAndSet(false, true)) {
            return;
        }
        cancelRetryTimer();
        for (OnUAAttributionCallback listener : attributionListeners) {
            if (listener != null) {
                try {
                    listener.onAttributionFail(errorCode);
                } catch (Exception e) {
                    SolarEngineLogger.error(TAG, "onAttributionFail callback error", e);
                }
            }
        }
        logRecordFailed(errorCode, request);
    }

    /**
     * 处理广告归因成功并通知监听器
     *
     * @param data 广告归因数据
     */
    private void handlerAttributionSuccess(JSONObject data) {
        if (!alreadyCallback.compareAndSet(false, true)) {
            return;
        }
        // Stored in memory and in preferences under the key the constructor reads, so the result
        // survives a restart.
        this.attributionData = data;
        SharedPreferenceManager.getInstance().putString("fast_attribution_ua_cache", data.toString());
        cancelRetryTimer();
        for (OnUAAttributionCallback listener : attributionListeners) {
            if (listener != null) {
                try {
                    listener.onAttributionSuccess(data);
                } catch (Exception e) {
                    SolarEngineLogger.error(TAG, "onAttributionSuccess callback error", e);
                }
            }
        }
    }

    /**
     * 处理广告归因请求错误
     *
     * @param error 广告归因请求响应错误
     */
    private void handlerError(VolleyError error, final Request<?> targetRequest) {
        // Error path: retries over HTTP, logs the call with duration -1, and releases the request
        // in finally, even if logging or retry scheduling throws.
        try {
            SolarEngineLogger.debug(TAG, "Separated attribution ua error: type = " + error.getClass().getSimpleName()
                    + " statusCode = " + (error.networkResponse == null ? "null" : error.networkResponse.statusCode)
                    + " response = " + (error.networkResponse == null ? "null" : Arrays.toString(error.networkResponse.data)));
            checkAndRetry(true, targetRequest);
            logRecordConsume(targetRequest, true);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "handlerError exception", e);
        } finally {
            releaseRequest(targetRequest);
        }
    }

    /**
     * 处理广告归因请求响应
     *
     * @param response 广告归因请求正常响应
     */
    private void handlerResponse(JSONObject response, final Request<?> targetRequest) {
        try {
            SolarEngineLogger.debug(TAG, "Separated attribution ua response: " + response);
            logRecordConsume(targetRequest, false);
            // A body without "status" is treated as "not ready yet" and retried on the same
            // protocol choice.
            if (response == null || !response.has("status")) {
                checkAndRetry(false, targetRequest);
                return;
            }
            int status = response.optInt("status");
            // Statuses 100–199 are final failures reported with the status itself as the error
            // code, so status 150 gives onAttributionFail(150). A non-polling request may report
            // one only when no polling request is in flight or scheduled.
            if (status >= 100 && status < 200) {
                if (isPollingRequest(targetRequest) || (!requestInFlight.get() && !retryScheduled.get())) {
                    handlerAttributionFailed(status, targetRequest);
                }
                return;
            }
            // Status 0 with a non-empty ua_data object is a success from any request, polling or
            // not; an empty or missing object means retry.
            if (status == 0) {
                JSONObject retData = response.optJSONObject("ua_data");
                if (retData == null || retData.length() <= 0) {
                    checkAndRetry(false, targetRequest);
                } else {
                    handlerAttributionSuccess(retData);
                }
                return;
            }
            checkAndRetry(false, targetRequest);
        } finally {
            releaseRequest(targetRequest);
        }
    }

    /**
     * 创建隔离分区广告归因请求对象
     *
     * @param requestBody 请求体
     * @param si          签名字段
     * @return 配置好的隔离分区广告归因请求对象
     */
    private SeparatedAttributionRequest createAttributionRequest(JSONObject requestBody, String si) {
        // The Sig header carries the signature returned by prepareRequestBody alongside the common
        // headers; connection, server and unknown-host errors are all retried by the request
        // itself.
        SeparatedAttributionRequest request = new SeparatedAttributionRequest(requestBody, this::handlerError, this::handlerResponse);
        Map<String, String> header = SolarEngineUtils.getRequestHeader();
        header.put("Sig", si);
        request.setHeader(header);
        request.setParams(new HashMap<>());
        request.setShouldRetryConnectionErrors(true);
        request.setShouldRetryServerErrors(true);
        request.setShouldRetryUnKnownHostErrors(true);
        return request;
    }

    /**
     * 创建网络协议栈
     *
     * @param useHttp 是否使用HTTP协议
     * @return 配置好的网络协议栈管理器
     */
    private NetworkStackManager createNetworkStack(boolean useHttp) {
        boolean enableSocket = SolarEngineUtils.isEnableSocket();
        // A socket stack is used only when sockets are enabled, HTTP is not forced, and the UA
        // attribution socket domain is configured.
        if (useHttp) enableSocket = false;//如果socket不通，直接使用http
        NetworkStackManager.Builder stackBuilder;
        NetworkStackManager.SolarEngineStack stack;
        int tcpTimer;
        if (Objects.isEmpty(DomainNameManager.getInstance().getDomainName(DomainNameManager.TYPE_UA_ATTRIBUTION).getDomainNameSocket()) || !enableSocket) {
            stackBuilder = new NetworkStackManager.Builder();
            // Timeouts are stored in seconds: attTimeout 30 gives 30000 ms, and a non-positive
            // value falls back to 60000 ms (30000 ms for tcpTimeout).
            int httpTimer = SettingManager.getInstance().getInt("attTimeout", 60) * 1000;
            stack = SolarEngineUtils.createHttpStack(DomainNameManager.TYPE_UA_ATTRIBUTION, httpTimer > 0 ? httpTimer : 60000);
        } else {
            stackBuilder = new NetworkStackManager.Builder();
            tcpTimer = SettingManager.getInstance().getInt("tcpTimeout", 30) * 1000;
            stack = SolarEngineUtils.createSocketStack(DomainNameManager.TYPE_UA_ATTRIBUTION, tcpTimer > 0 ? tcpTimer : 30000);
        }
        // Each request gets exactly one stack, with a default stack retry count of 1.
        return stackBuilder
                .addNetworkStack(stack, true)
                .addDefaultStackMaxRetryCount(1)
                .build();
    }

    /**
     * 准备隔离分区请求体
     *
     * @return Pair对象，包含请求体JSON和签名字段
     */
    private Pair<JSONObject, String> prepareRequestBody() {
        // Both callers increment currentRetryCount before calling this, so the last-poll decision
        // uses the number of the attempt being built.
        boolean isLastPoll = SeparatedAttributionUtil.isLastPoll(enablePolling, currentRetryCount, maxRetryCount);
        return SeparatedAttributionUtil.composeBody(isLastPoll);
    }

    /**
     * 记录归因请求消耗
     *
     * @param isError 请求是否失败
     */
    private void logRecordConsume(final Request<?> targetRequest, boolean isError) {
        // The request's stack and duration are needed for the event, so calls without a request
        // are skipped; error paths send a duration of -1.
        if (targetRequest == null) {
            return;
        }
        try {
            LogReporter.createLogReporter(20032)
                    .with("request_type", targetRequest.getNetworkStackManager().getStack().getType() == NetworkStackManager.SolarEngineStack.TYPE_HTTP ? "http" : "socket")
                    .with("user_domain", targetRequest.getNetworkStackManager().getStack().getHost())
                    .with("api_request_duration", isError ? -1L : targetRequest.getDuration())
                    .with("function_name", "requestAttribution()")
                    .track();
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "logRecordConsume", e);
        }
    }

    /**
     * 记录归因失败日志
     *
     * @param errorCode 错误码
     */
    private void logRecordFailed(int errorCode, final Request<?> targetRequest) {
        try {
            // Defaults to "http" when the request, its manager or its stack is null, as with the
            // failures reported directly from requestAttribution.
            String type = "http";
            if (!Objects.isNull(targetRequest)
                    && !Objects.isNull(targetRequest.getNetworkStackManager())
                    && !Objects.isNull(targetRequest.getNetworkStackManager().getStack())) {
                if (targetRequest.getNetworkStackManager().getStack().getType() != NetworkStackManager.SolarEngineStack.TYPE_HTTP) {
                    type = "socket";
                }
            }
            LogReporter.createLogReporter(20030)
                    .with("request_type", type)
                    .with("record_msg", "get attribution failed,errorCode:" + errorCode)
                    .with("class_name", "AttributionManager")
                    .with("function_name", "AttributionFailed()")
                    .track();
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "logRecordFailed", e);
        }
    }
}
