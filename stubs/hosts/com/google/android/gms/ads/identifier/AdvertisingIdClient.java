/*
 * STAND-IN (test and example side only): a plain replacement for Google Play services'
 * AdvertisingIdClient, which checks the device's Google-signed Play services and cannot run here.
 * It answers the id and limit flag that the caller gave with setAdvertisingId; with none it fails
 * as the real client does where Play services are missing.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    private static volatile Info current;

    private AdvertisingIdClient() {
    }

    /** Sets the id this device answers; null for a device without one. */
    public static void setAdvertisingId(String id, boolean limitAdTracking) {
        current = id == null ? null : new Info(id, limitAdTracking);
    }

    /**
     * Context is ignored; Play services' client throws IllegalStateException on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info info = current;
        if (info == null) {
            throw new IOException("no advertising id on this device");
        }
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
