/*
 * STAND-IN registration (test and example side only): puts the host apps' stand-ins on the
 * Robolectric device, the way the real apps would be installed there.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;

public final class HostStandIns {
    private static final String PLAY_STORE = "com.android.vending";

    private HostStandIns() {
    }

    /** Installs the Play Store (a version with the referrer service) and binds its service. */
    public static void installPlayStore(Application app, PlayStoreStandIn referrerService) {
        installPackage(app, PLAY_STORE);
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ComponentName component = new ComponentName(PLAY_STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PLAY_STORE;
        resolveInfo.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, referrerService);
    }

    /** Installs Google Play services' advertising-id service (the client also asks for the Play Store). */
    public static void installPlayServices(Application app, PlayServicesStandIn advertisingIdService) {
        installPackage(app, PLAY_STORE);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), advertisingIdService);
    }

    /** Puts the Facebook app id in this app's manifest meta-data. */
    public static void putFacebookAppId(Application app, String appId) {
        Bundle metaData = new Bundle();
        metaData.putString("com.facebook.sdk.ApplicationId", appId);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Installs the Facebook app's install referrer provider. */
    public static FacebookAppStandIn installFacebookApp() {
        return Robolectric.buildContentProvider(FacebookAppStandIn.class).create(FacebookAppStandIn.AUTHORITY).get();
    }

    private static void installPackage(Application app, String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.setLongVersionCode(90000000);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }
}
