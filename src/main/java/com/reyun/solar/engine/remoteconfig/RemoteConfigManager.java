/*
 * Exposes the remote config API as a lazily created singleton whose public methods are all
 * synchronized on that one instance. Every fetch, setter and init call first runs
 * shouldBlockRemoteConfigApi, and every fetch also requires RCGlobal's isSupportRc flag. A blocked
 * or unsupported call returns null or the caller's default, or hands that value straight to the
 * listener. Calls that pass go elsewhere: async fetches to a new GetRemoteConfigService per call,
 * fast fetches to the RCFast cache, and properties to RCGlobal. Default config goes to
 * UserDefaultHelper, and both properties and defaults are first validated by RCCheckUtil.
 */
package com.reyun.solar.engine.remoteconfig;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.remoteconfig.api.GetRemoteConfigService;
import com.reyun.solar.engine.remoteconfig.flow.UserDefaultHelper;
import com.reyun.solar.engine.remoteconfig.util.RCCheckUtil;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfigManager {
    /**
     * 批量获取远程配置参数 key，对应值为所有远程配置参数
     */
    public static final String PARAM_KEY_FETCH_ALL = "se_param_key_fetch_all";

    private static final String TAG = "RemoteConfigManager";

    /**
     * Set by the first unblocked rcInitialize call and never cleared, so RCGlobal.rcInitialize
     * runs at most once for this instance; only rcInitialize reads or writes it, always under the
     * instance lock.
     */
    private boolean isInitSuccess = false;

    private RemoteConfigManager() {
    }

    public static RemoteConfigManager getInstance() {
        // The nested holder class is loaded, and the instance built, only on the first call here;
        // JVM class initialization makes that construction happen once even when threads race on
        // it.
        return ClassHolder.REMOTE_CONFIG_MANAGER;
    }

    public static final class ClassHolder {
        private static final RemoteConfigManager REMOTE_CONFIG_MANAGER = new RemoteConfigManager();

        private ClassHolder() {
        }
    }

    /**
     * 异步批量获取远程配置参数
     *
     * @param listener 结果回调
     */
    public synchronized void asyncFetchRemoteConfig(OnRemoteConfigReceivedGenericsData<JSONObject> listener) {
        // Blocked calls still answer the listener, synchronously on the caller's thread and with
        // null rather than an empty JSONObject, so a caller waiting on the callback is not left
        // without a result.
        if (shouldBlockRemoteConfigApi("asyncFetchRemoteConfig")) {
            notifyBlockedAsyncCallback(listener, null);
            return;
        }
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.5,not support remote config!");
            notifyBlockedAsyncCallback(listener, null);
            return;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,asyncFetchRemoteConfig:callBack = "+listener);
        GetRemoteConfigService service = new GetRemoteConfigService();
        // A new service object is made per request; the empty JSONObject sits in the same argument
        // position the typed overload uses for its default value.
        service.requestRemoteConfig(PARAM_KEY_FETCH_ALL, new JSONObject(), listener);
    }

    /**
     * 异步获取单个远程配置参数
     *
     * @param paramKey 远程配置参数 key
     * @param listener 结果回调
     */
    public synchronized void asyncFetchRemoteConfig(String paramKey, OnRemoteConfigReceivedData listener) {
        if (shouldBlockRemoteConfigApi("asyncFetchRemoteConfig")) {
            // This overload has no default, so a blocked or unsupported call reports null to the
            // listener.
            notifyBlockedAsyncCallback(listener);
            return;
        }
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.5,not support remote config!");
            notifyBlockedAsyncCallback(listener);
            return;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,asyncFetchRemoteConfig:paramKey = "+paramKey);
        GetRemoteConfigService service = new GetRemoteConfigService();
        service.requestRemoteConfig(paramKey, listener);
    }

    /**
     * 异步获取单个远程配置参数
     *
     * @param paramKey     远程配置参数 key
     * @param defaultValue 远程配置默认值
     * @param listener     结果回调
     */
    public synchronized <V extends Object> void asyncFetchRemoteConfig(String paramKey, V defaultValue, OnRemoteConfigReceivedGenericsData<V> listener) {
        if (shouldBlockRemoteConfigApi("asyncFetchRemoteConfig")) {
            // The caller's default comes back unchanged, so a blocked typed fetch hands the
            // listener exactly the value it supplied.
            notifyBlockedAsyncCallback(listener, defaultValue);
            return;
        }
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.5,not support remote config!");
            notifyBlockedAsyncCallback(listener, defaultValue);
            return;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,asyncFetchRemoteConfig:paramKey = "+paramKey+",defaultValue="+defaultValue);
        GetRemoteConfigService service = new GetRemoteConfigService();
        service.requestRemoteConfig(paramKey, defaultValue, listener);
    }

    private void notifyBlockedAsyncCallback(OnRemoteConfigReceivedData listener) {
        if (listener != null) {
            listener.onResult(null);
        }
    }

    /**
     * Both helpers drop the notification when the listener is null; this one passes the caller's
     * default through, which is null for the fetch-all overload.
     */
    private <V extends Object> void notifyBlockedAsyncCallback(OnRemoteConfigReceivedGenericsData<V> listener, V defaultValue) {
        if (listener != null) {
            listener.onResult(defaultValue);
        }
    }

    /**
     * Returns true when data reporting is disabled, checked first so its warning is the one
     * emitted, or when a config exists with analytics turned off. A null config does not block.
     * apiName only feeds the debug message.
     */
    private boolean shouldBlockRemoteConfigApi(String apiName) {
        if (SolarEngine.getInstance().isDataReportDisabled()) {
            SolarEngine.getInstance().warnDataReportDisabledIfNeeded();
            return true;
        }
        if (SolarEngine.getInstance().getConfig() != null
                && !SolarEngine.getInstance().getConfig().isEnableAnalytics()) {
            SolarEngineLogger.debug(TAG, apiName + " ignored because remote config disabled by enableAnalytics=false");
            return true;
        }
        return false;
    }

    /**
     * 快速获取远程配置参数
     *
     * @param paramKey 远程配置参数 key
     */
    public synchronized Object fastFetchRemoteConfig(String paramKey) {
        // Blocked or unsupported calls return null without touching the RCFast cache.
        if (shouldBlockRemoteConfigApi("fastFetchRemoteConfig")) {
            return null;
        }
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.5,not support remote config!");
            return null;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,fastFetchRemoteConfig:paramKey = "+paramKey);
        return RCFast.getInstance().getRemoteConfigValueFromKeyFast(paramKey);
    }

    /**
     * 快速获取远程配置参数
     *
     * @param paramKey     远程配置参数 key
     * @param defaultValue 默认值
     */
    public synchronized <V extends Object> V fastFetchRemoteConfig(String paramKey, V defaultValue) {
        // When blocked or unsupported, this returns defaultValue, as the async overload does.
        if (shouldBlockRemoteConfigApi("fastFetchRemoteConfig")) {
            return defaultValue;
        }
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.5,not support remote config!");
            return defaultValue;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,fastFetchRemoteConfig:paramKey = "+paramKey+",defaultValue="+defaultValue);
        return RCFast.getInstance().getRemoteConfigValueFromKeyFast(paramKey, defaultValue);
    }

    /**
     * 快速获取远程配置参数
     */
    public synchronized JSONObject fastFetchRemoteConfig() {
        if (shouldBlockRemoteConfigApi("fastFetchRemoteConfig")) {
            return null;
        }
        if (!RCGlobal.getInstance().isSupportRc) {
            SolarEngineLogger.error(TAG, "SolarEngineSDK Version:1.3.5,not support remote config!");
            return null;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,fastFetchRemoteConfig！");
        return RCFast.getInstance().getRemoteConfigValueFast();
    }

    public synchronized void rcInitialize() {
        if (shouldBlockRemoteConfigApi("rcInitialize")) {
            return;
        }
        // This check comes after the block test, so calls made while blocked leave the flag unset
        // and a later unblocked call can still initialize.
        if (isInitSuccess) {
            SolarEngineLogger.error(TAG, "repeat call rcInitialize");
            return;
        }
        // The flag is set before RCGlobal runs, so if RCGlobal.rcInitialize throws, later calls
        // are still refused as repeats.
        isInitSuccess = true;
        RCGlobal.getInstance().rcInitialize();
    }

    /**
     * 设置远程配置事件属性
     *
     * @param eventProperties 事件属性
     */
    public synchronized void setRemoteConfigEventProperties(JSONObject eventProperties) {
        if (shouldBlockRemoteConfigApi("setRemoteConfigEventProperties")) {
            return;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,setRemoteConfigEventProperties:eventProperties = "+eventProperties);
        // Unlike the fetches, the setters skip the isSupportRc check; properties rejected by
        // RCCheckUtil are dropped without being stored.
        if (RCCheckUtil.checkEventProperties(eventProperties)) {
            RCGlobal.getInstance().setRemoteConfigEventProperties(eventProperties);
        }
    }

    /**
     * 设置远程配置用户属性
     *
     * @param userProperties 用户属性
     */
    public synchronized void setRemoteConfigUserProperties(JSONObject userProperties) {
        if (shouldBlockRemoteConfigApi("setRemoteConfigUserProperties")) {
            return;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,setRemoteConfigUserProperties:userProperties = "+userProperties);
        if (RCCheckUtil.checkUserProperties(userProperties)) {
            RCGlobal.getInstance().setRemoteConfigUserProperties(userProperties);
        }
    }

    /**
     * 设置本地默认远程配置配置参数
     *
     * @param defaultConfig 默认远程配置配置参数
     */
    public synchronized void setRemoteDefaultConfig(JSONArray defaultConfig) {
        if (shouldBlockRemoteConfigApi("setRemoteDefaultConfig")) {
            return;
        }
        SolarEngineLogger.debug(TAG, "SolarEngineSDK Version:1.3.5,setRemoteDefaultConfig:defaultConfig = "+defaultConfig);

        // Defaults are stored through UserDefaultHelper rather than RCGlobal; a JSONArray that
        // fails checkDefaultConfig is ignored.
        if (RCCheckUtil.checkDefaultConfig(defaultConfig)) {
            UserDefaultHelper.getInstance().setRemoteDefaultConfig(defaultConfig);
        }
    }
}
