/*
 * STAND-IN (test and example side only): Google Play services' advertising-id service, a host app
 * this repository can't have. Transaction 1 answers the id it was given, 2 its limit flag.
 */
package standin;

import android.os.Binder;
import android.os.Parcel;

public class PlayServicesStandIn extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private final String advertisingId;
    private final boolean limitAdTracking;

    public PlayServicesStandIn(String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(advertisingId);
            return true;
        }
        if (code == 2) {
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return false;
    }
}
