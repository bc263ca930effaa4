/*
 * Builds the attribution request body and its signature. The body holds the app key, a package
 * type, the distinct id and its type when present, and a millisecond timestamp. The signature is
 * an HMAC-MD5 over key=value pairs joined by '&' in that fixed order, and it is computed before
 * device identifiers are added, so those are not signed. Device identifiers are added only when
 * the engine allows reporting IDs. Any exception is logged, and the body built so far is returned
 * with sig still "" if signing was not reached.
 */
package com.reyun.solar.engine.attribution;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.reyun.solar.engine.core.SeSecurityUtils;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.identifier.oaid.OaidManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONObject;

public class AttributionUtil {

    private AttributionUtil() {
    }

    /**
     * 拼接归因请求体
     *
     * @return Pair<body, sig>
     */

    public static Pair<JSONObject, String> composeBody() {
        // If an exception is thrown partway, the partially filled object is still returned.
        JSONObject object = new JSONObject();
        String sig = "";
        try {

            StringBuilder sb = new StringBuilder();

            SolarEngine solarEngine = SolarEngine.getInstance();
            Context context = solarEngine.getContext();

            // 填充APPKey
            String appKey = solarEngine.getAppKey();
            object.put("_appkey", appKey);
            //填入包类型
            object.put("_package_type", 2);
            // 待签名字符串
            sb.append("_appkey=").append(appKey).append("&");

            // 填充DistinctId
            String distinctID = solarEngine.getDistinctIDManager().getDistinctID();
            int distinctIDType = solarEngine.getDistinctIDManager().getDistinctIDType();
            if (!TextUtils.isEmpty(distinctID)) {
                object.put("_distinct_id", distinctID);
                // 待签名字符串
                sb.append("_distinct_id=").append(distinctID.trim()).append("&");
                // 填充DistinctIdType
                object.put("_distinct_id_type", String.valueOf(distinctIDType));
                sb.append("_distinct_id_type=").append(distinctIDType).append("&");
            }

            // 填充时间戳
            long ts = System.currentTimeMillis();
            object.put("_ts", String.valueOf(ts));
            // The timestamp is the last signed pair and has no trailing '&', giving for example
            // "_appkey=K&_distinct_id=D&_distinct_id_type=1&_ts=<millis>".
            sb.append("_ts=").append(ts);


            // 签名
            sig = SeSecurityUtils.getHmacMd5Str(new String(sb), SeSecurityUtils.getHmacKey());

            // 判断用户是否允许上传Id
            if (SolarEngine.getInstance().isCanReportIDs()) {
                // 填充GAID
                String gaid = solarEngine.getGaidManager().getGaid();
                if (Objects.isNotEmpty(gaid)) {
                    object.put("_gaid", gaid);
                }

                String androidId = solarEngine.getDeviceInfoManager().getAndroidID(context);
                if (Objects.isNotEmpty(androidId)) {
                    object.put("_android_id", androidId);
                }

                String oaid = OaidManager.getInstance().getOaid();
                if (Objects.isNotEmpty(oaid)) {
                    object.put("_oaid", oaid);
                }

                // 判断外部是否提供了imei
                String imei = "";
                if (!TextUtils.isEmpty(imei)) {
                    String IEMEI = SolarEngine.getInstance().getDeviceInfoManager().getIE(SolarEngine.getInstance().getContext());
                    if (!TextUtils.isEmpty(IEMEI)) {
                        object.put("", IEMEI);
                    }
                }
                // 判断外部是否提供了imei2
                String imei2 = "";
                if (!TextUtils.isEmpty(imei2)) {
                    String IEMEI = SolarEngine.getInstance().getDeviceInfoManager().getIE2(SolarEngine.getInstance().getContext());
                    if (!TextUtils.isEmpty(IEMEI)) {
                        object.put("imei2", IEMEI);
                    }
                }
            }
        } catch (Exception e) {
            SolarEngineLogger.error("Attribution", "composeBody Exception:", e);
        }
        return new Pair<>(object, sig);
    }

}
