/*
 * Builds the JSON body and HMAC-MD5 signature for an RE attribution request. The signed text is
 * the app key, then the distinct id and its type when an id exists, then the timestamp, joined as
 * key=value pairs with "&". Device identifiers are added only after the signature is computed, and
 * only when ID reporting is allowed, so they are not signed. Any exception is logged, and the body
 * built so far is returned with the signature possibly still empty.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SeparatedAttributionUtil {

    private SeparatedAttributionUtil() {
    }

    /**
     * 组装归因请求参数
     *
     * @param isLastPoll 是否最后一次轮询
     * @return Pair<body, si>
     */
    public static Pair<JSONObject, String> composeBody(boolean isLastPoll) {
        JSONObject params = new JSONObject();
        String sig = "";
        try {
            StringBuilder sb = new StringBuilder();

            SolarEngine analytics = SolarEngine.getInstance();
            Context context = analytics.getContext();
            String appKey = analytics.getAppKey();

            params.put("_appkey", appKey);
            putLastPoll(params, isLastPoll);
            params.put("_package_type", 2);
            // For example, the signed text has the form
            // "_appkey=K&_distinct_id=D&_distinct_id_type=1&_ts=T", with the distinct-id pair
            // present only when one exists.
            sb.append("_appkey").append("=").append(appKey).append("&");

            String distinctId = analytics.getDistinctIDManager().getDistinctID();
            int distinctIdType = analytics.getDistinctIDManager().getDistinctIDType();
            if (!TextUtils.isEmpty(distinctId)) {
                params.put("_distinct_id", distinctId);
                sb.append("_distinct_id").append("=").append(distinctId.trim()).append("&");
                params.put("_distinct_id_type", String.valueOf(distinctIdType));
                sb.append("_distinct_id_type").append("=").append(distinctIdType).append("&");
            }

            // The same timestamp goes into both the body and the signed text, so the body and the
            // signature agree.
            long ts = System.currentTimeMillis();
            params.put("_ts", String.valueOf(ts));
            sb.append("_ts").append("=").append(ts);

            // Computed before the identifier fields are added, so the signature covers only the
            // fields appended to sb above.
            sig = SeSecurityUtils.getHmacMd5Str(new String(sb), SeSecurityUtils.getHmacKey());

            if (SolarEngine.getInstance().isCanReportIDs()) {
                String gaid = analytics.getGaidManager().getGaid();
                if (Objects.isNotEmpty(gaid)) {
                    params.put("_gaid", gaid);
                }

                String androidId = analytics.getDeviceInfoManager().getAndroidID(context);
                if (Objects.isNotEmpty(androidId)) {
                    params.put("_android_id", androidId);
                }

                String oaid = OaidManager.getInstance().getOaid();
                if (Objects.isNotEmpty(oaid)) {
                    params.put("_oaid", oaid);
                }

                if (!TextUtils.isEmpty("")) {
                    String imei = SolarEngine.getInstance().getDeviceInfoManager().getIE(SolarEngine.getInstance().getContext());
                    if (!TextUtils.isEmpty(imei)) {
                        params.put("", imei);
                    }
                }

                if (!TextUtils.isEmpty("")) {
                    String imei2 = SolarEngine.getInstance().getDeviceInfoManager().getIE2(SolarEngine.getInstance().getContext());
                    if (!TextUtils.isEmpty(imei2)) {
                        params.put("imei2", imei2);
                    }
                }
            }

        } catch (Exception ex) {
            SolarEngineLogger.error("SeparatedAttribution", "composeBody Exception:", ex);
        }
        return new Pair<>(params, sig);
    }

    /**
     * Example: with polling on and a limit of 15, a count of 15 gives true and 14 gives false; a
     * limit of 0 or below, or polling off, always gives false.
     */
    public static boolean isLastPoll(boolean enablePolling, int currentRetryCount, int maxRetryCount) {
        if (!enablePolling || maxRetryCount <= 0) {
            return false;
        }
        return currentRetryCount >= maxRetryCount;
    }

    public static void putLastPoll(JSONObject params, boolean isLastPoll) throws JSONException {
        params.put("is_last_poll", isLastPoll);
    }
}
