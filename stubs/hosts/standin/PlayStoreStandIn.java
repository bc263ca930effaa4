/*
 * STAND-IN (test and example side only): the Play Store's install referrer service, which is a host
 * app this repository can't have. It answers the referrer details it was given.
 */
package standin;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStoreStandIn extends IGetInstallReferrerService.Stub {
    private final Bundle details = new Bundle();

    public PlayStoreStandIn(String installReferrer, long clickSeconds, long installBeginSeconds, String installVersion) {
        details.putString("install_referrer", installReferrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putLong("referrer_click_timestamp_server_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_server_seconds", installBeginSeconds);
        details.putString("install_version", installVersion);
        details.putBoolean("google_play_instant", false);
    }

    /** getInstallReferrer(request): the details, for the package that asks. */
    @Override
    public Bundle c(Bundle request) {
        return new Bundle(details);
    }
}
