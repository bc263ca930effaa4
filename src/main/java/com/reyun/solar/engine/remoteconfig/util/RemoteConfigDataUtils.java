/*
 * Assembles the JSON body for a remote config request from the SDK's global state. The body
 * carries app and user identifiers, device and app details, custom id objects, event and user
 * properties, and prior experiment assignments. composeBody pulls each value from SolarEngine,
 * RCGlobal, OsUtil and SharedPreferenceManager in a fixed order. It adds optional fields only when
 * their config flag is on or their value is non-empty. getExperimentHistory turns a stored
 * receiver result into experiment_history entries of entity and group ids.
 */
package com.reyun.solar.engine.remoteconfig.util;

import android.content.Context;
import android.text.TextUtils;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.identifier.oaid.OaidManager;
import com.reyun.solar.engine.remoteconfig.RCGlobal;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.NetworkManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.OsUtil;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigDataUtils {

    public static JSONObject composeBody(){
        JSONObject postJsonObject = new JSONObject();

        // Read before the try block, so an exception from the distinct ID manager propagates to
        // the caller instead of being logged.
        String distinctID = SolarEngine.getInstance().getDistinctIDManager().getDistinctID();
        int distinctIDType = SolarEngine.getInstance().getDistinctIDManager().getDistinctIDType();
        try {
            //基础字段
            postJsonObject.put("_appkey", RCGlobal.getInstance().getAppKey());
            postJsonObject.put("_source_type", "sdk");
            postJsonObject.put("_account_id", SolarEngine.getInstance().getAccountID());
            postJsonObject.put("_visitor_id", SolarEngine.getInstance().getVisitorID());
            postJsonObject.put("_session_id", SolarEngine.getInstance().getSessionID());
            // The distinct ID is trimmed and added only when non-empty, while its type is always
            // added.
            if (Objects.isNotEmpty(distinctID)) {
                postJsonObject.put("_distinct_id", distinctID.trim());
            }
            postJsonObject.put("_distinct_id_type", distinctIDType);
            postJsonObject.put("_combination_id", SharedPreferenceManager.getInstance().getString("combination_id",""));
            postJsonObject.put("_uuid", SolarEngine.getInstance().getUUID());

            Context context = SolarEngine.getInstance().getContext();

            // Advertising and device ids are added only when ID reporting is allowed, and each one
            // only when it is non-empty.
            if (SolarEngine.getInstance().isCanReportIDs()) {
                String google_ad_id = SolarEngine.getInstance().getGaidManager().getGaid();
                if (!TextUtils.isEmpty(google_ad_id)) {
                    postJsonObject.put("_gaid", google_ad_id);
                }

                String oaid = OaidManager.getInstance().getOaid();
                if (!TextUtils.isEmpty(oaid)) {
                    postJsonObject.put("_oaid", oaid);
                }

                String android_id = SolarEngine.getInstance().getDeviceInfoManager().getAndroidID(context);
                if (!TextUtils.isEmpty(android_id)) {
                    postJsonObject.put("_android_id", android_id);
                }
            }

            if(SolarEngine.getInstance().getConfig().isEnableUA()){
                postJsonObject.put("_ua", SolarEngine.getInstance().getDeviceInfoManager().getUserAgent());
            }

            if (SolarEngine.getInstance().getConfig().isEnableLanguage()){
                String languageCode = OsUtil.getLocalLanguage();
                postJsonObject.put("_language", languageCode);
            }

            postJsonObject.put("_manufacturer", OsUtil.getManufacturer());
            postJsonObject.put("_platform", 1);
            postJsonObject.put("_os_type", OsUtil.getOSType());
            postJsonObject.put("_os_version", OsUtil.getOSVersion());
            postJsonObject.put("_device_model", OsUtil.getDeviceModel());

            if (SolarEngine.getInstance().getConfig().isEnableScreenWH()){
                //屏幕分辨率
                postJsonObject.put("_screen_height", OsUtil.getHeight(context));
                postJsonObject.put("_screen_width", OsUtil.getWidth(context));
            }

            //设备类型：手机 phone（1），平板（2）
            postJsonObject.put("_device_type", OsUtil.isTablet(context)?2:1);

            if(SolarEngine.getInstance().getConfig().isEnableNetworkType()){
                postJsonObject.put("_network_type", NetworkManager.getNetworkConnectionState(context));
            }

            postJsonObject.put("_app_version", OsUtil.getAppVersionString(context));
            // The version code is sent as a string; for example, 42 becomes "42".
            postJsonObject.put("_app_version_code", String.valueOf(OsUtil.getAppVersionCode(context)));
            postJsonObject.put("_package_name", OsUtil.getPackageName(context));
            postJsonObject.put("_app_name", OsUtil.getAppName(context));

            String channel = SolarEngine.getInstance().getChannel();
            // An empty SDK channel falls back to OsUtil.getAppChannel with a fixed key; that
            // result is put without a further emptiness check.
            if(Objects.isEmpty(channel)){
                channel = OsUtil.getAppChannel(context,"UMENG_CHANNEL");
            }
            postJsonObject.put("_channel", channel);

            JSONObject customIDProperties = RCGlobal.getInstance().getCustomIDProperties();
            // Each of the three custom id objects is added only when non-null.
            if(Objects.isNotNull(customIDProperties)){
                postJsonObject.put("_custom_id",customIDProperties);
            }

            // 添加 event_custom_id
            JSONObject eventCustomIDProperties = RCGlobal.getInstance().getCustomIDEventProperties();
            if(Objects.isNotNull(eventCustomIDProperties)){
                postJsonObject.put("_event_custom_id",eventCustomIDProperties);
            }

            // 添加 user_custom_id
            JSONObject userCustomIDProperties = RCGlobal.getInstance().getCustomIDUserProperties();
            if(Objects.isNotNull(userCustomIDProperties)){
                postJsonObject.put("_user_custom_id",userCustomIDProperties);
            }

            //event_properties
            postJsonObject.put("event_properties",RCGlobal.getInstance().getEventProperties());

            //user_properties
            postJsonObject.put("user_properties",RCGlobal.getInstance().getUserProperties());

            String sp_receiverResult = SharedPreferenceManager.getInstance().getString("reciever_result", "");
            if(Objects.isNotEmpty(sp_receiverResult)){
                // A malformed stored string throws JSONException here. Because this is the last
                // step, the catch below only costs the experiment_history field.
                JSONObject jsonObject = new JSONObject(sp_receiverResult);
                List<RemoteConfigInfo> receiverInfos = RCUtil.getReceiverInfos(jsonObject);
                JSONArray experiment_history = getExperimentHistory(receiverInfos);
                // experiment_history is left out entirely when there are no experiment entries,
                // rather than sent as an empty array.
                if(experiment_history.length()>0){
                    postJsonObject.put("experiment_history",experiment_history);
                }
            }

        } catch (Exception e) {
            // Any failure stops filling at that point; fields already put stay, and the partial
            // object is returned.
            SolarEngineLogger.error("RemoteConfigDataUtils", "composeBody" ,e);
        }

        return postJsonObject;

    }

    /**
     * receiverInfos must be non-null. Only experiment entries are reported, each as an
     * entity_id and group_id pair.
     */
    private static JSONArray getExperimentHistory(List<RemoteConfigInfo> receiverInfos) throws JSONException {
        JSONArray experiment_history = new JSONArray();
        // With an empty list the loop is skipped and an empty array is returned, which composeBody
        // then leaves out.
        if(!receiverInfos.isEmpty()){

            for (RemoteConfigInfo remoteConfigInfo:receiverInfos){
                // Null entries and non-experiment sources are skipped; for example, two experiment
                // entries and one of another source yield a two-element array.
                if(Objects.isNotNull(remoteConfigInfo)&& remoteConfigInfo.source == RemoteConfigInfo.SOURCE_EXPERIMENT){
                    JSONObject object=new JSONObject();
                    object.put("entity_id",remoteConfigInfo.entity_id);
                    object.put("group_id",remoteConfigInfo.group_id);
                    experiment_history.put(object);
                }
            }
        }
        return experiment_history;
    }
}
