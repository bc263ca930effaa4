package com.reyun.solar.engine.core;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing: HMAC-MD5 with the key the SDK shares with its server.
 */
public final class SeSecurityUtils {
    private static final String HMAC_KEY = "analytics-sdk-sign-key";

    private SeSecurityUtils() {
    }

    public static String getHmacKey() {
        return HMAC_KEY;
    }

    /**
     * @return the lower-case hex HMAC-MD5 of data
     */
    public static String getHmacMd5Str(String data, String key) throws Exception {
        // Key and data are UTF-8 encoded. The server must encode them the same way to compute the
        // same signature.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // The mask gives 0 to 255, so each byte prints as exactly two digits, for example -1
            // as "ff". The 16-byte MD5 digest therefore gives 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
