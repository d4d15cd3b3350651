/*
 * Bridges script-side analytics calls to the ThinkingData analytics SDK on Android, and reports
 * Play install-referrer details back to scripts. init builds the SDK instance from the config map,
 * turns on automatic event tracking and then registers one script event listener per operation.
 * Each listener reads its arguments from the incoming map, calls the shared SDK instance and
 * answers through the resolver. init must run before any script event arrives, because every
 * handler uses the instance and the context that init stores.
 */
package com.cynovia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.RemoteException;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.cynovia.core.JsbBridgeWrapper;
import com.cynovia.core.SDKInterface;
import com.cynovia.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements SDKInterface, so the host calls init with the app context and a config map.
 */
public class ThinkingDataSDK implements SDKInterface {

    private static String TAG = ThinkingDataSDK.class.getSimpleName();

    /**
     * Set in init and used later to build an install-referrer client on each referrer request.
     */
    private Context context;
    /**
     * Stays null until init runs; every bridge handler dereferences it.
     */
    private ThinkingAnalyticsSDK tga = null;

    @Override
    public void init(Context context, Map<String, Object> config) {
        Log.d(TAG, "initialized...");
        this.context = context;

        // Both config values are cast to String, so a non-string value throws ClassCastException
        // here, before any listener is registered.
        TDConfig tdConfig = TDConfig.getInstance(context, (String) config.get("app_id"), (String) config.get("server"));
        // Debug mode only in a debuggable build; a release build reports normally.
        tdConfig.setMode((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? TDConfig.ModeEnum.DEBUG : TDConfig.ModeEnum.NORMAL);
        tga = ThinkingAnalyticsSDK.sharedInstance(tdConfig);

        // Six automatic event kinds are enabled, covering install, start, end, screen views,
        // clicks and crashes.
        List<ThinkingAnalyticsSDK.AutoTrackEventType> autoTrackEvents = new ArrayList<>();
        autoTrackEvents.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        autoTrackEvents.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        autoTrackEvents.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        autoTrackEvents.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
        autoTrackEvents.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
        autoTrackEvents.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
        tga.enableAutoTrack(autoTrackEvents);

        // Runs only after tga is assigned, so no handler can see a null instance once listeners
        // exist.
        addListeners();
        Log.d(TAG, "initialized... success");
    }

    private void addListeners() {
        // Each handler forwards to the SDK and then resolves with null, which gives the script a
        // completion with no payload.
        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.login", (data, resolver) -> {
            String userId = (String) data.get("userId");
            tga.login(userId);
            resolver.invoke(null);
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.logout", (data, resolver) -> {
            tga.logout();
            resolver.invoke(null);
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.logEvent", (data, resolver) -> {
            String eventName = (String) data.get("eventName");
            // The raw parameters value is converted by Utils.toJSON before tracking; the event
            // name is passed as given.
            JSONObject parameters = Utils.toJSON(data.get("parameters"));
            tga.track(eventName, parameters);
            resolver.invoke(null);
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.userSet", (data, resolver) -> {
            // The userSet, userSetOnce and userAdd handlers share this shape and differ only in
            // which user-property call they make.
            JSONObject parameters = Utils.toJSON(data.get("parameters"));
            tga.user_set(parameters);
            resolver.invoke(null);
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.userSetOnce", (data, resolver) -> {
            JSONObject parameters = Utils.toJSON(data.get("parameters"));
            tga.user_setOnce(parameters);
            resolver.invoke(null);
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.userAdd", (data, resolver) -> {
            JSONObject parameters = Utils.toJSON(data.get("parameters"));
            tga.user_add(parameters);
            resolver.invoke(null);
        });

        // Apart from the referrer request, this is the only handler that resolves with data: a map
        // holding the single key distinctId.
        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.getDistinctId", (data, resolver) -> {
            HashMap<String, Object> result = new HashMap<>();
            result.put("distinctId", tga.getDistinctId());
            resolver.invoke(result);
        });

        // Registered as a method reference because the reply is asynchronous and needs more code
        // than the other handlers.
        JsbBridgeWrapper.getInstance().addScriptEventListener("ThinkingDataSDK.getReferrerDetails", this::getReferrerDetails);
    }

    /**
     * Returns at once; the resolver is called later from the connection callback, with a map whose
     * code field tells the script which case happened.
     */
    private void getReferrerDetails(Map<String, Object> data, JsbBridgeWrapper.Resolver resolver) {
        Log.d(TAG, "getReferrerDetails: ");
        final HashMap<String, Object> result = new HashMap<>();
        // Each request builds and connects its own client, so concurrent requests do not share a
        // connection.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        Log.d(TAG, "getReferrerDetails: ok");
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            long referrerClickSererTime = response.getReferrerClickTimestampServerSeconds();
                            long appInstallServerTime = response.getInstallBeginTimestampServerSeconds();
                            String installVersion = response.getInstallVersion();

                            // On success the map holds the OK code plus seven referrer fields,
                            // with timestamps in seconds as the library reports them.
                            result.put("code", InstallReferrerClient.InstallReferrerResponse.OK);
                            result.put("referrerUrl", referrerUrl);
                            result.put("referrerClickTime", referrerClickTime);
                            result.put("appInstallTime", appInstallTime);
                            result.put("instantExperienceLaunched", instantExperienceLaunched);
                            result.put("referrerClickSererTime", referrerClickSererTime);
                            result.put("appInstallServerTime", appInstallServerTime);
                            result.put("installVersion", installVersion);

                            resolver.invoke(result);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            result.put("code", -1);
                            resolver.invoke(result);
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.d(TAG, "getReferrerDetails: not_supported");
                        result.put("code", InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
                        resolver.invoke(result);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.d(TAG, "getReferrerDetails: unavailable");
                        result.put("code", InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE);
                        resolver.invoke(result);
                        break;
                    // Any other response code is passed through unchanged, with no further fields,
                    // so the script can still tell the cases apart.
                    default:
                        result.put("code", responseCode);
                        resolver.invoke(result);
                        break;
                }
                // Runs after every case in the switch, once the resolver has been invoked, so each
                // connection is closed after its single use.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }
}
