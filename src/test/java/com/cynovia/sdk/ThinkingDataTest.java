package com.cynovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cynovia.example.Host;
import com.google.android.finsky.externalreferrer.InstallReferrerService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ThinkingDataTest extends ScriptTest {
    private static JSONObject lastRecord() throws Exception {
        return lastLogged("ThinkingAnalyticsSDK", "record");
    }

    @Test
    public void loginSetsAndLogoutClearsTheAccountId() throws Exception {
        assertNull(call("ThinkingDataSDK.login", "{\"userId\": \"player-7\"}"));
        call("ThinkingDataSDK.logEvent", "{\"eventName\": \"win\", \"parameters\": {}}");
        // The account ID set by login appears in every later record.
        assertEquals("player-7", lastRecord().getString("#account_id"));

        assertNull(call("ThinkingDataSDK.logout", "{}"));
        call("ThinkingDataSDK.logEvent", "{\"eventName\": \"win\", \"parameters\": {}}");
        // isNull is true both for a missing key and for JSON null, so either form passes after
        // logout.
        assertTrue(lastRecord().isNull("#account_id"));
    }

    @Test
    public void logEventRecordsATrackWithItsProperties() throws Exception {
        assertNull(call("ThinkingDataSDK.logEvent",
                "{\"eventName\": \"level_up\", \"parameters\": {\"level\": 3, \"items\": [\"sword\"], \"hero\": {\"hp\": 9.5}}}"));
        List<String> records = logs("ThinkingAnalyticsSDK");
        // The log line starts with the config's mode, so this fails if the SDK set DEBUG mode.
        assertTrue("a release build reports normally", records.get(records.size() - 1).startsWith("NORMAL record"));
        JSONObject record = lastRecord();
        assertEquals("track", record.getString("#type"));
        assertEquals("level_up", record.getString("#event_name"));
        JSONObject properties = record.getJSONObject("properties");
        // The nested list and object reach the record unchanged, the number keeping its numeric
        // type.
        assertEquals(3, properties.getInt("level"));
        assertEquals("sword", properties.getJSONArray("items").getString(0));
        assertEquals(9.5, properties.getJSONObject("hero").getDouble("hp"), 0);
    }

    @Test
    public void userCallsRecordTheirKindWithTheDistinctId() throws Exception {
        String distinctId = call("ThinkingDataSDK.getDistinctId", "{}").getString("distinctId");
        for (String[] kind : new String[][] {{"userSet", "user_set"}, {"userSetOnce", "user_setOnce"}, {"userAdd", "user_add"}}) {
            assertNull(call("ThinkingDataSDK." + kind[0], "{\"parameters\": {\"coins\": 10}}"));
            JSONObject record = lastRecord();
            assertEquals(kind[1], record.getString("#type"));
            // User records carry the same distinct ID that getDistinctId answered.
            assertEquals(distinctId, record.getString("#distinct_id"));
            assertEquals(10, record.getJSONObject("properties").getInt("coins"));
        }
    }

    @Test
    public void getReferrerDetailsAnswersThePlayStoreReferrer() throws Exception {
        // Installed after the app started, so the referrer is looked up only when the call is
        // made.
        Host.installPlayStore(new InstallReferrerService("utm_source=ad", 1700000000L, 1700000060L, "2.1"));
        JSONObject details = call("ThinkingDataSDK.getReferrerDetails", "{}");
        assertEquals(0, details.getInt("code"));
        assertEquals("utm_source=ad", details.getString("referrerUrl"));
        // Both times come back as the exact longs the service was given, 60 apart.
        assertEquals(1700000000L, details.getLong("referrerClickTime"));
        assertEquals(1700000060L, details.getLong("appInstallServerTime"));
        assertEquals("2.1", details.getString("installVersion"));
    }

    @Test
    public void getReferrerDetailsAnswersWhyTheStoreCannotTell() throws Exception {
        // With no Play Store installed, the answer holds only code 2.
        assertEquals("{\"code\":2}", call("ThinkingDataSDK.getReferrerDetails", "{}").toString());

        Host.installPlayStore(new InstallReferrerService("utm_source=ad", 0L, 0L, "2.1"));
        // Once the service's bind action is declared unbindable, the answer is code 1.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Host.BIND_REFERRER);
        assertEquals("{\"code\":1}", call("ThinkingDataSDK.getReferrerDetails", "{}").toString());

        // When binding throws a SecurityException, the answer is code 4.
        shadowOf(RuntimeEnvironment.getApplication()).setThrowInBindService(new SecurityException("not allowed"));
        assertEquals("{\"code\":4}", call("ThinkingDataSDK.getReferrerDetails", "{}").toString());
    }
}
