/*
 * Fetches an attribution result from the server, caches the first success in shared preferences,
 * and reports it to registered listeners through handlers that allow only one success-or-failure
 * outcome. requestAttribution sends a request, and each result goes to handlerResponse or
 * handlerError. Those either finish through handlerAttributionSuccess or handlerAttributionFailed,
 * or call checkAndRetry, which schedules another request on the engine timer. The retry counter,
 * the current polling request and several atomic flags are shared between these paths;
 * requestBuildLock keeps at most one polling request alive. pauseAttributionRetry and
 * resumeAttributionRetry stop and restart polling as the app moves between background and
 * foreground.
 */
package com.reyun.solar.engine.attribution;

import android.text.TextUtils;
import android.util.Pair;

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
import com.reyun.solar.engine.utils.store.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AttributionManager {
    private static final String TAG = "AttributionManager";

    // 当前循环请求重试次数
    private volatile int currentRetryCount = 0;
    // 最大重试次数
    private volatile int maxRetryCount;
    // 是否启动轮询
    private volatile boolean enablePolling;
    // 当前正在使用的轮询请求，用于重试回调校验
    private volatile Request<?> inFlightRequest;
    // 归因接口调用上一次时间戳
    private long lastRequestTs = 0L;
    // 归因成功数据结果
    private volatile JSONObject attributionData;
    // 归因结果监听列表
    private final List<OnAttributionCallback> attributionListeners = new CopyOnWriteArrayList<>();
    // 归因是否已经结束，起到拦截重复调用归因接口的作用
    private final AtomicBoolean alreadyCallback = new AtomicBoolean(false);
    // 是否已经存在等待中的重试任务，避免多条响应链叠加出现请求爆炸
    private final AtomicBoolean retryScheduled = new AtomicBoolean(false);
    // 保证请求发起前的状态检查与请求并发标记更新的原子性
    private final Object requestBuildLock = new Object();
    // 是否存在正在执行或等待发起的轮询归因请求，避免并发重复创建请求
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    // 当前App是否处于后台，若已在后台，则不再重试，用于恢复监听结束归因任务
    private volatile boolean isAppInBackground = false;
    // 定时器Key，用于取消定时器
    private String timerID = UUID.randomUUID().toString();

    /**
     * Listeners are called from the shared handlers, which catch and log any exception a listener
     * throws.
     */
    public interface OnAttributionCallback {
        /**
         * 归因成功
         *
         * @param attributionData attributionData
         */
        void onAttributionSuccess(JSONObject attributionData);

        /**
         * 归因失败
         *
         * @param errorCode errorCode
         */
        void onAttributionFail(int errorCode);
    }

    /**
     * Restores a previous success. If the cached text fails to parse, attributionData stays null
     * and a new request is needed.
     */
    public AttributionManager() {
        String attributionCache = SharedPreferenceManager.getInstance()
                .getString("attribution_cache", "");
        if (!TextUtils.isEmpty(attributionCache)) {
            try {
                attributionData = new JSONObject(attributionCache);
            } catch (Exception e) {
                SolarEngineLogger.error(TAG, "AttributionManager init error", e);
            }
        }
    }

    /**
     * Clearing retryScheduled lets a later checkAndRetry schedule again; checkAndRetry also
     * creates a new timer id once this one is nulled.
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
     * 检测当前是否存在重试机会，首先判断当前轮询请求次数是否到达最大值，未到达则检查间隔进行延时重试
     */
    private void checkAndRetry(boolean isError, Request<?> currentRequest) {
        //检测当前是否已经存在归因数据，存在则归因结束，不进行重试
        if (!alreadyCallback.get() && attributionData == null) {
            // Only the current polling request drives retries, so results of one-shot requests are
            // ignored here. A null request counts as polling, which is how resumeAttributionRetry
            // re-enters.
            if (!isPollingRequest(currentRequest)) {
                return;
            }
            if (currentRetryCount < maxRetryCount) {
                if (!enablePolling) {
                    //未启用轮询，则不再向下执行
                    return;
                }
                if (isAppInBackground) {
                    SolarEngineLogger.error(TAG, "checkAndRetry is App In Background, stop task");
                    return;
                }
                // An existing comment says this should apply the interval check, but the stamp is
                // only recorded here and never read.
                lastRequestTs = System.currentTimeMillis();
                if (Objects.isEmpty(timerID)) {
                    timerID = UUID.randomUUID().toString();
                }
                // At most one timer may be pending, so duplicate responses for the same round do
                // not stack up requests.
                if (!retryScheduled.compareAndSet(false, true)) {
                    SolarEngineLogger.debug(TAG, "retry already scheduled, skip duplicate response");
                    return;
                }
                // currentRetryCount is already incremented when a request is sent. After the 3rd
                // request the next one waits 2000 ms; after the 7th and later ones it waits 10000
                // ms.
                int delay = currentRetryCount < 7 ? 2 * 1000 : 10 * 1000;
                SolarEngine.getInstance().getTimer().registerTimer(timerID, delay, id -> {
                    retryScheduled.set(false);
                    // The state is re-checked because a success, failure or backgrounding may have
                    // happened during the delay.
                    if (isAppInBackground || alreadyCallback.get() || attributionData != null) {
                        return;
                    }
                    AttributionRequest request;
                    synchronized (requestBuildLock) {
                        // If another request already holds the flag, this retry is dropped rather
                        // than sent in parallel.
                        if (!requestInFlight.compareAndSet(false, true)) {
                            return;
                        }
                        // The limit is checked again under the lock because manual
                        // requestAttribution calls share and advance the same counter.
                        if (currentRetryCount >= maxRetryCount) {
                            requestInFlight.set(false);
                            handlerAttributionFailed(1002, null);
                            return;
                        }
                        currentRetryCount++;
                        request = null;
                        try {
                            Pair<JSONObject, String> pair = AttributionUtil.composeBody();
                            request = createAttributionRequest(pair.first, pair.second);
                            // Recording the request as inFlightRequest lets its response pass
                            // isPollingRequest and keep the polling chain going.
                            inFlightRequest = request;
                            request.setNetworkStackManager(createNetworkStack(isError));
                            Volley.newCommonRequestQueue().add(request);
                        } catch (Exception e) {
                            // If building or queueing failed, the flag is released so a later
                            // attempt can proceed. When request is still null, releaseRequest
                            // clears the flag only if no polling request is recorded.
                            releaseRequest(request);
                            SolarEngineLogger.error(TAG, "AttributionManager retry error", e);
                        }
                    }
                });
            } else {
                // 达到最大重试次数，回调失败
                handlerAttributionFailed(1002, currentRequest);
            }
        }
    }

    /**
     * 创建归因请求
     *
     * @param body 请求体
     * @param sign 签名
     * @return 归因请求
     */

    private AttributionRequest createAttributionRequest(
            JSONObject body,
            String sign
    ) {
        // The handlers receive the request along with the result, so they can tell the polling
        // request from one-shot requests.
        AttributionRequest request = new AttributionRequest(
                body,
                this::handlerError,
                this::handlerResponse
        );
        Map<String, String> header = SolarEngineUtils.getRequestHeader();
        // The signature covers the timestamp inside the body, so body and signature must come from
        // the same composeBody call.
        header.put("Sig", sign);
        request.setHeader(header);
        request.setParams(new HashMap<>());
        // These retries happen at the request level and are separate from the polling rounds
        // counted by currentRetryCount.
        request.setShouldRetryConnectionErrors(true);
        request.setShouldRetryServerErrors(true);
        request.setShouldRetryUnKnownHostErrors(true);
        return request;
    }

    /**
     * 创建网络栈
     *
     * @param isError 是否错误
     * @return 网络栈
     */
    private NetworkStackManager createNetworkStack(boolean isError) {
        int type = DomainNameManager.TYPE_ATTRIBUTION;
        // 判断当前是否已经没有可用TCP，没有直接使用HTTP，有则根据判断情况进行重试
        boolean isEnableSocket = SolarEngineUtils.isEnableSocket();
        // 默认使用TCP，若当前无TCP或者出现异常情况，则使用HTTP重试
        isEnableSocket = isError ? false : isEnableSocket;

        NetworkStackManager networkStackManager;
        // 若当前没有有效TCP地址，则默认使用HTTP
        if (Objects.isEmpty(DomainNameManager.getInstance().getDomainName(type).getDomainNameSocket())
                || !isEnableSocket) {
            // The setting is in seconds. The default 60 gives 60000 ms, and a configured value of
            // 0 or less falls back to 60000; the socket branch does the same with 30 and 30000.
            int attTimeout =
                    SettingManager.getInstance().getInt("attTimeout", 60) * 1000;
            networkStackManager = new NetworkStackManager.Builder().addNetworkStack(
                    SolarEngineUtils.createHttpStack(
                            type, attTimeout <= 0 ? 60000 : attTimeout), true
            ).addDefaultStackMaxRetryCount(1).build();
        } else {
            int socketTimeout =
                    SettingManager.getInstance().getInt("tcpTimeout", 30) * 1000;
            networkStackManager = new NetworkStackManager.Builder().addNetworkStack(
                    SolarEngineUtils.createSocketStack(
                            type, socketTimeout <= 0 ? 30000 : socketTimeout), true
            ).addDefaultStackMaxRetryCount(1).build();
        }
        return networkStackManager;
    }

    /**
     * 归因失败回调
     *
     * @param errorCode 错误错误码
     */
    private void handlerAttributionFailed(int errorCode, Request<?> currentRequest) {
        // This compare-and-set makes success and failure mutually exclusive and one-time, so later
        // calls return without notifying anyone.
        if (!alreadyCallback.compareAndSet(false, true)) {
            return;
        }
        // The timer is cancelled before listeners run, so no pending retry fires after the outcome
        // is decided.
        cancelRetryTimer();
        for (OnAttributionCallback listener : attributionListeners) {
            if (listener != null) {
                try {
                    listener.onAttributionFail(errorCode);
                } catch (Exception e) {
                    SolarEngineLogger.error(TAG, "onAttributionFail callback error", e);
                }
            }
        }

        logRecordFailed(errorCode, currentRequest);
    }

    /**
     * 归因成功回调
     *
     * @param ret 归因结果
     */

    private void handlerAttributionSuccess(JSONObject ret) {
        if (!alreadyCallback.compareAndSet(false, true)) {
            return;
        }
        // The result is stored and persisted before listeners run, so concurrent checks and the
        // next constructor both see it.
        attributionData = ret;
        SharedPreferenceManager.getInstance()
                .putString("attribution_cache", ret.toString());
        cancelRetryTimer();
        for (OnAttributionCallback listener : attributionListeners) {
            if (listener != null) {
                try {
                    listener.onAttributionSuccess(ret);
                } catch (Exception e) {
                    SolarEngineLogger.error(TAG, "onAttributionSuccess callback error", e);
                }
            }
        }
    }

    /**
     * 请求归因异常回调
     *
     * @param error 请求异常
     */
    private void handlerError(VolleyError error, Request<?> currentRequest) {
        try {
            SolarEngineLogger.debug(TAG, "attribution error: type = " +
                    error.getClass().getSimpleName() +
                    " statusCode = " +
                    (error.networkResponse == null ? "null" : error.networkResponse.statusCode) +
                    " response = " +
                    (error.networkResponse == null ? "null" : Arrays.toString(error.networkResponse.data)));
            // 检查是否存在重试
            checkAndRetry(true, currentRequest);
            // Errors are logged with a duration of -1 rather than the request's measured duration.
            logRecordConsume(currentRequest, true);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "handlerError exception", e);
        } finally {
            // Releasing in finally frees the in-flight flag even if logging or retry scheduling
            // threw, so the scheduled retry can claim it.
            releaseRequest(currentRequest);
        }
    }

    /**
     * 请求归因结果回调
     *
     * @param ret 归因结果
     */
    private void handlerResponse(JSONObject ret, Request<?> currentRequest) {
        try {
            // 判断归因是否成功
            SolarEngineLogger.debug(TAG, "attribution response: " + ret);
            logRecordConsume(currentRequest, false);
            // A response without a status is treated as not ready yet and polls again.
            if (ret == null || !ret.has("status")) {
                checkAndRetry(false, currentRequest);
                return;
            }
            // 获取状态值判断
            int status = ret.optInt("status");
            // A status from 100 to 199 is final; for example, 105 is passed to listeners as
            // failure code 105.
            if (status >= 100
                    && status < 200) {
                // A one-shot request's final status is ignored while a polling request is in
                // flight or scheduled, leaving the outcome to polling.
                if (!isPollingRequest(currentRequest) && (requestInFlight.get() || retryScheduled.get())) {
                    return;
                }
                // 服务器错误，直接回调失败并结束
                handlerAttributionFailed(status, currentRequest);
            } else {
                // 判断数据结果
                if (ret.has("data")) {
                    JSONObject dataObj = ret.optJSONObject("data");
                    // 若data为空，则进行轮询
                    if (dataObj == null || dataObj.length() == 0) {
                        checkAndRetry(false, currentRequest);
                        return;
                    }

                    // Only status 0 with a result that Util.analysisAttrResult can parse counts as
                    // success. Any other status with data, or a null parse result, polls again.
                    if (status == 0) {
                        //解析归因结果
                        JSONObject ae = Util.analysisAttrResult(dataObj);
                        if (ae != null) {
                            //有结果对外回调
                            handlerAttributionSuccess(ae);
                            return;
                        }
                    }
                    checkAndRetry(false, currentRequest);
                } else {
                    checkAndRetry(false, currentRequest);
                }
            }
        } finally {
            releaseRequest(currentRequest);
        }
    }

    private boolean isPollingRequest(Request<?> request) {
        return request == null || request == inFlightRequest;
    }

    /**
     * Reporting errors, such as a missing stack manager, are caught and logged, so logging never
     * affects the attribution flow.
     */
    private void logRecordConsume(Request<?> request, boolean isError) {
        if (request == null) {
            return;
        }
        try {
            // The HTTP stack type is reported as http, and any other type as socket.
            LogReporter.createLogReporter(20023).with(
                    "request_type",
                    request.getNetworkStackManager().getStack().getType() == NetworkStackManager.SolarEngineStack.TYPE_HTTP ? "http" : "socket").with(
                    "user_domain",
                    request.getNetworkStackManager().getStack().getHost()
            ).with(
                    "api_request_duration",
                    isError ? -1L : request.getDuration()
            ).with(
                    "function_name",
                    "requestAttribution()"
            ).track();
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "logRecordConsume", e);
        }
    }

    private void logRecordFailed(int errorCode, Request<?> request) {
        try {
            String requestType = "http";
            // Failures raised without a request, such as from requestAttribution, are reported as
            // http.
            if (!Objects.isNull(request) && !Objects.isNull(request.getNetworkStackManager()) && !Objects.isNull(request.getNetworkStackManager().getStack())) {
                requestType = request.getNetworkStackManager().getStack().getType() == NetworkStackManager.SolarEngineStack.TYPE_HTTP ? "http" : "socket";
            }
            LogReporter.createLogReporter(20009).with(
                    "request_type",
                    requestType
            ).with(
                    "record_msg",
                    "get attribution failed,errorCode:" + errorCode
            ).with(
                    "class_name",
                    "AttributionManager"
            ).with(
                    "function_name",
                    "AttributionFailed()"
            ).track();
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "logRecordFailed", e);
        }
    }

    /**
     * Only the recorded polling request can clear the flag, so a finished one-shot request never
     * releases a slot held by polling. A null argument clears the flag only when no polling
     * request is recorded.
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
     * Unlike addAttributionListener, this adds without checking config or cached data; null
     * entries are skipped during dispatch.
     */
    public void init(OnAttributionCallback listener) {
        attributionListeners.add(listener);
    }

    /**
     * 获取归因数据
     *
     * @return 归因数据
     */
    public JSONObject getAttributionData() {
        // Returns null while attribution is disabled in the config, even if a result is cached.
        if (SolarEngine.getInstance().getConfig() != null && !SolarEngine.getInstance().getConfig().isEnableAttribution()) {
            //配置中关闭了归因
            return null;
        }
        return attributionData;
    }

    /**
     * 获取归因信息
     *
     * @param listener 归因回调
     */
    public void addAttributionListener(OnAttributionCallback listener) {
        // When disabled, the listener is failed at once with 1100 and not registered.
        if (SolarEngine.getInstance().getConfig() != null && !SolarEngine.getInstance().getConfig().isEnableAttribution()) {
            //配置中关闭了归因
            if (listener != null) {
                try {
                    listener.onAttributionFail(1100);
                } catch (Exception e) {
                    SolarEngineLogger.error(TAG, "onAttributionFail callback error", e);
                }
            }
            return;
        }
        // A known result is delivered immediately and the listener is not kept.
        if (attributionData != null) {
            try {
                listener.onAttributionSuccess(attributionData);
            } catch (Exception e) {
                SolarEngineLogger.error(TAG, "onAttributionSuccess callback error", e);
            }
            return;
        }
        if (listener != null) {
            attributionListeners.add(listener);
        }
    }



    /**
     * 主动发起归因请求
     *
     * @param needRetry 失败后是否需要轮询
     */
    public void requestAttribution(boolean needRetry) {
        // One-shot (needRetry false) requests are never recorded as inFlightRequest, so their
        // results never schedule retries; polling requests claim requestInFlight first.
        SolarEngineLogger.debug(TAG, "Attribution: " + (attributionData == null ? "not exist" : attributionData) + ",polling:" + needRetry);
        if (SolarEngine.getInstance().getConfig() != null && !SolarEngine.getInstance().getConfig().isEnableAttribution()) {
            //配置中关闭了归因
            handlerAttributionFailed(1100, null);
            return;
        }
        // 如果已经存在归因数据，则直接回调归因成功
        if (attributionData != null) {
            // Cached data is replayed through the shared handler, which notifies listeners only if
            // no outcome has been reported yet.
            handlerAttributionSuccess(attributionData);
            return;
        }
        if (alreadyCallback.get()) {
            return;
        }

        if (needRetry) {
            // Once set, enablePolling is never reset in this class, so later one-shot calls do not
            // turn polling off.
            enablePolling = true;
        }
        // A polling call is dropped while a request holds the flag; one-shot calls continue past
        // this check.
        if (needRetry && requestInFlight.get()) {
            return;
        }
        int attValidity = SettingManager.getInstance()
                .getInt("attValidity", 15);
        //若距首次请求归因已超过归因有效期（天），拦截该次请求
        long firstRequestAttrTs = SharedPreferenceManager.getInstance().getLong("first_request_attr_time", 0);
        // With the default of 15 days the window is 15 × 86400000 = 1296000000 ms. A first request
        // older than that fails with 1004. A stored value of 0 means no request was sent yet.
        if (firstRequestAttrTs > 0 && System.currentTimeMillis() - firstRequestAttrTs > attValidity * 24L * 60 * 60 * 1000) {
            SolarEngineLogger.debug(TAG, "requestAttribution exceed attValidity: " + attValidity);
            handlerAttributionFailed(1004, null);
            return;
        }
        AttributionRequest request = null;
        boolean requestSent = false;

        // 开始请求
        try {
            boolean exceedRetryLimit;
            synchronized (requestBuildLock) {
                // Re-checked under the lock because a response may have completed while the
                // validity check ran.
                if (attributionData != null || alreadyCallback.get()) {
                    return;
                }
                // 获取配置的最大重试次数
                maxRetryCount = SettingManager.getInstance().getInt("attRetryLimit", 15);
                // For example, with a limit of 15, a count of 15 means no request is sent and
                // listeners get 1002 outside the lock.
                exceedRetryLimit = currentRetryCount >= maxRetryCount;
                if (!exceedRetryLimit) {
                    if (needRetry) {
                        if (!requestInFlight.compareAndSet(false, true)) {
                            return;
                        }
                    }
                    currentRetryCount++;
                    Pair<JSONObject, String> pair = AttributionUtil.composeBody();
                    SolarEngineLogger.debug(TAG, "requestAttribution body: "
                            + (pair.first == null ? "null" : pair.first.toString()) + " si: " + pair.second);
                    request = createAttributionRequest(pair.first, pair.second);
                    if (needRetry) {
                        inFlightRequest = request;
                    }
                    request.setNetworkStackManager(createNetworkStack(false));
                    Volley.newCommonRequestQueue().add(request);
                    requestSent = true;
                }
            }
            if (exceedRetryLimit) {
                handlerAttributionFailed(1002, null);
            } else if (requestSent) {
                // The first-request time is written only after a request is actually queued, which
                // starts the validity window.
                if (firstRequestAttrTs <= 0) {
                    SharedPreferenceManager.getInstance()
                            .putLong("first_request_attr_time", System.currentTimeMillis());
                }
            }

        } catch (Exception e) {
            // Once queued, the response handlers own the release, so the request is released here
            // only if sending never happened.
            if (!requestSent) {
                releaseRequest(request);
            }
            SolarEngineLogger.error(TAG, "AttributionManager requestAttribution error", e);
        }
    }

    /**
     * 监听进入后台后结束归因所有任务
     */
    public void pauseAttributionRetry() {
        // A request already in flight is not cancelled, but its response will not schedule a retry
        // while this flag is set.
        isAppInBackground = true;
        retryScheduled.set(false);
        if (timerID != null) {
            SolarEngine.getInstance().getTimer().unregisterTimer(timerID);
            timerID = null;
        }
    }

    /**
     * 监听返回前台后恢复归因轮询
     */
    public void resumeAttributionRetry() {
        // Polling resumes only if it was enabled and no outcome exists yet. The null request
        // passes isPollingRequest, and isError true makes the next request use HTTP.
        if (!alreadyCallback.get() && attributionData == null) {
            if (isAppInBackground) {
                if (enablePolling) {
                    isAppInBackground = false;
                    checkAndRetry(true, null);
                    return;
                }
            }
            isAppInBackground = false;
        }
    }
}
