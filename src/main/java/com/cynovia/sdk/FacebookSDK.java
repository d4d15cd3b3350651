/*
 * Forwards analytics events from script to Facebook App Events. init creates one logger for the
 * context and registers the "FacebookSDK.logEvent" script event. Its handler reads an event name,
 * an optional numeric sum and an optional parameter map and passes them to logEvent. The handler
 * replies with null right after logging, without waiting for any result from the logger.
 */
package com.cynovia.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.cynovia.core.JsbBridgeWrapper;
import com.cynovia.core.SDKInterface;
import com.cynovia.core.Utils;

import java.util.Map;

public class FacebookSDK implements SDKInterface {
    private static String TAG = FacebookSDK.class.getSimpleName();
    private Context context;
    /**
     * Created once in init and shared by every logged event.
     */
    private AppEventsLogger logger;

    @Override
    public void init(Context context, Map<String, Object> param) {
        this.context = context;
        this.logger = AppEventsLogger.newLogger(context);

        // setup script event listener
        setupListeners();
    }

    private void setupListeners() {
        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("FacebookSDK.logEvent", (args, resolver) -> {
                    String eventName = (String) args.get("eventName");
                    long value2Sum = 0L;
                    if (args.containsKey("value2Sum")) {
                        // Any script number is read as a long. When the key is absent, the sum stays 0.
                        value2Sum = ((Number) args.get("value2Sum")).longValue();
                    }
                    // When "params" is absent the map is null and logEvent falls back to the
                    // overload without extra parameters.
                    logEvent(eventName, (Map<String, Object>) args.get("params"), value2Sum);
                    resolver.invoke(null);
                });
    }

    /**
     * Chooses the logger overload by whether there are parameters; the sum is always passed, so a
     * missing sum is logged as 0.
     */
    private void logEvent(String eventName, Map<String, Object> params, long value2Sum) {
        Log.d(TAG, "logEvent: " + eventName + "value2sum: " + value2Sum);
        if (params != null) {
            // Parameters are converted into a Bundle, the form the logger accepts for extra event
            // data.
            Bundle bundle = Utils.mapToBundle(params);
            logger.logEvent(eventName, value2Sum, bundle);
        } else {
            logger.logEvent(eventName, value2Sum);
        }
    }
}
