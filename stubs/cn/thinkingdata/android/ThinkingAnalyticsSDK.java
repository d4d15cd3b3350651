/*
 * Stand-in for ThinkingData's analytics SDK (cn.thinkingdata.android), which no registry here
 * serves. The distinct ID is generated once and, with the account ID that login sets and logout
 * clears, kept in the app's preferences, which every instance for one app ID shares. Each track
 * and user_* call becomes a record (type, event name, distinct and account IDs, time, properties),
 * logged with the config's mode; nothing is uploaded.
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ThinkingAnalyticsSDK {
    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    private static final String TAG = "ThinkingAnalyticsSDK";
    private final TDConfig config;
    private final SharedPreferences preferences;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        this.preferences = config.context.getSharedPreferences("thinkingdata_" + config.appId, Context.MODE_PRIVATE);
        if (!preferences.contains("distinct_id")) {
            preferences.edit().putString("distinct_id", UUID.randomUUID().toString()).apply();
        }
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        return new ThinkingAnalyticsSDK(config);
    }

    /**
     * Records the install (once per device) and the start at once; the stand-in does not watch
     * the app's screens, clicks, ends or crashes for the other types.
     */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        if (eventTypes.contains(AutoTrackEventType.APP_INSTALL) && !preferences.getBoolean("installed", false)) {
            preferences.edit().putBoolean("installed", true).apply();
            track("ta_app_install", null);
        }
        if (eventTypes.contains(AutoTrackEventType.APP_START)) {
            track("ta_app_start", null);
        }
    }

    public void login(String accountId) {
        preferences.edit().putString("account_id", accountId).apply();
    }

    public void logout() {
        preferences.edit().remove("account_id").apply();
    }

    public String getDistinctId() {
        return preferences.getString("distinct_id", null);
    }

    public void track(String eventName, JSONObject properties) {
        record("track", eventName, properties);
    }

    public void user_set(JSONObject properties) {
        record("user_set", null, properties);
    }

    public void user_setOnce(JSONObject properties) {
        record("user_setOnce", null, properties);
    }

    public void user_add(JSONObject properties) {
        record("user_add", null, properties);
    }

    private void record(String type, String eventName, JSONObject properties) {
        Map<String, Object> record = new HashMap<>();
        record.put("#type", type);
        record.put("#event_name", eventName);
        record.put("#distinct_id", getDistinctId());
        record.put("#account_id", preferences.getString("account_id", null));
        record.put("#time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        record.put("properties", properties == null ? new JSONObject() : properties);
        Log.d(TAG, config.mode + " record for " + config.serverUrl + " (not uploaded): " + new JSONObject(record));
    }
}
