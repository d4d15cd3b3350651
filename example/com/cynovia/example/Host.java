package com.cynovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.finsky.externalreferrer.InstallReferrerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, which Android and the device do for the app: the Facebook init provider, the
 * Play Store with its referrer service, and the device's Google account.
 */
public final class Host {
    public static final String BIND_REFERRER = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /** Creates the manifest's Facebook provider, with each app event shown in the log. */
    public static void startFacebook() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.cynovia.sdk.FacebookInitProvider");
    }

    /** Installs the Play Store, whose referrer service answers with the given service. */
    public static void installPlayStore(InstallReferrerService service) throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.setLongVersionCode(80837300L);
        packageManager.installPackage(playStore);
        ComponentName component = new ComponentName(playStore.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(BIND_REFERRER));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_REFERRER).setComponent(component), component, service);
    }

    public static void addDeviceAccount(String name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }
}
