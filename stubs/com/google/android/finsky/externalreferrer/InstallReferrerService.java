/*
 * Stand-in for the Play Store's install-referrer service on a device (the binder that the
 * installreferrer library binds to). It answers from the referrer data the host gave it; the host
 * (the example and the tests) registers it with the device as Android would.
 */
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public class InstallReferrerService extends IGetInstallReferrerService.Stub {
    private final Bundle details = new Bundle();

    /** The store's server times are taken to match the device's. */
    public InstallReferrerService(String referrerUrl, long clickSeconds, long installBeginSeconds,
                                  String installVersion) {
        details.putString("install_referrer", referrerUrl);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putLong("referrer_click_timestamp_server_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_server_seconds", installBeginSeconds);
        details.putBoolean("google_play_instant", false);
        details.putString("install_version", installVersion);
    }

    @Override
    public Bundle c(Bundle request) {
        return details;
    }
}
