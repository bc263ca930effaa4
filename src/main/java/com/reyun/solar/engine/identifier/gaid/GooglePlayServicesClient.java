/*
 * Reads the advertising ID directly from Google Play services over raw Binder transactions,
 * without the client library. getGooglePlayServicesInfo binds to the identifier service and waits,
 * through GooglePlayServicesConnection, up to the given timeout for the binder. It then uses
 * GooglePlayServicesInterface to send transaction 1 for the ID and transaction 2 for the tracking
 * flag, and unbinds afterwards. Callers must be off the main thread. Failures surface as checked
 * exceptions rather than as null.
 */
package com.reyun.solar.engine.identifier.gaid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GooglePlayServicesClient {

    public final static class GooglePlayServicesConnection implements ServiceConnection {
        boolean retrieved = false;
        /**
         * The queue has capacity one: it hands the binder delivered to onServiceConnected to the
         * single getBinder caller.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);
        long timeoutMilliSec;

        public GooglePlayServicesConnection(long timeoutMilliSec) {
            this.timeoutMilliSec = timeoutMilliSec;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.queue.put(service);
            } catch (Exception e) {
                SolarEngineLogger.error("GooglePlayServicesClient", "Error putting service binder into queue: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Each connection allows only one call; a second call throws IllegalStateException. It
         * returns null when no binder arrives within timeoutMilliSec, and the caller turns that
         * into a timeout IOException.
         */
        public IBinder getBinder() throws InterruptedException {
            if (this.retrieved) {
                throw new IllegalStateException();
            } else {
                this.retrieved = true;
                return this.queue.poll(timeoutMilliSec, TimeUnit.MILLISECONDS);
            }
        }
    }

    public final static class GooglePlayServicesInterface implements IInterface {

        private final IBinder binder;

        public GooglePlayServicesInterface(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return this.binder;
        }

        public String getGpsAdid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String id;
            try {
                // The interface token must match the descriptor that the remote service checks
                // before it handles the transaction.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                // Rethrows any exception the remote side wrote into the reply, before the result
                // is read.
                reply.readException();
                id = reply.readString();
            } finally {
                // Parcels come from a pool, so both are recycled even when the transaction throws.
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        public Boolean getTrackingEnabled(boolean paramBoolean)
                throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            Boolean isAdTrackingDisabled = null;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Sends the flag as 1 or 0; getGooglePlayServicesInfo always passes true.
                data.writeInt(paramBoolean ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();

                isAdTrackingDisabled = reply.readInt() != 0;

            } finally {
                reply.recycle();
                data.recycle();
            }
            // The reply int is taken as "tracking disabled" and then inverted, so a reply of 1
            // returns false and a reply of 0 returns true.
            return isAdTrackingDisabled != null ? !isAdTrackingDisabled.booleanValue() : null;
        }
    }

    public final static class GooglePlayServicesInfo {
        private final Boolean trackingEnabled;
        private final String gpsAdid;

        public GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return this.gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return this.trackingEnabled;
        }
    }

    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context, long timeOutMillisSec) throws PackageManager.NameNotFoundException, IOException, RemoteException, InterruptedException {
        // 不允许在主线程中访问，否则抛出 IllegalStateException
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Blocking here would stall the main thread, which is also where service connection
            // callbacks arrive, so the wait for the binder could never finish.
            throw new IllegalStateException("Google Play Services info can't be accessed from the main thread");
        }

        // Throws NameNotFoundException when the Play Store package is not installed, which stops
        // the method before any bind.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);
        GooglePlayServicesConnection connection = new GooglePlayServicesConnection(timeOutMillisSec);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        // Setting the package keeps this action intent from binding to another app's service.
        intent.setPackage("com.google.android.gms");

        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        } else {
            try {

                // Blocks for up to the timeout given to the connection.
                IBinder binder = connection.getBinder();
                if (binder == null) {
                    throw new IOException("Google Play connection timed out");
                }
                GooglePlayServicesInterface gpsi = new GooglePlayServicesInterface(binder);

                String gpsAdid = gpsi.getGpsAdid();
                Boolean trackingEnabled = gpsi.getTrackingEnabled(true);
                return new GooglePlayServicesInfo(gpsAdid, trackingEnabled);
            } finally {

                // Unbinds on success and on every exception thrown after a successful bind. A
                // failed bind throws before this try, so nothing is unbound in that case.
                context.unbindService(connection);
            }

        }
    }
}
