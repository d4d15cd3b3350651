/*
 * Checks what FacebookSDK.logEvent hands the Facebook SDK by reading the app-event line the SDK
 * logs, made visible by Host.startFacebook's logging behaviour.
 */
package com.cynovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends ScriptTest {
    private static JSONObject createdEvent() throws Exception {
        // Takes the JSON part of the last log line under that tag that contains the marker.
        return lastLogged("FacebookSDK.AppEvents", "Created app event");
    }

    @Test
    public void logEventLogsItsParamsAndValue() throws Exception {
        assertNull(call("FacebookSDK.logEvent",
                "{\"eventName\": \"level_up\", \"params\": {\"level\": 3, \"hero\": \"knight\"}, \"value2Sum\": 5}"));
        JSONObject event = createdEvent();
        assertEquals("level_up", event.getString("_eventName"));
        // The level is given as the number 3 but is read back as the string "3".
        assertEquals("3", event.getString("level"));
        assertEquals("knight", event.getString("hero"));
        assertEquals(5, event.getLong("_valueToSum"));
    }

    @Test
    public void logEventWithoutParamsOrValueLogsTheNameAlone() throws Exception {
        call("FacebookSDK.logEvent", "{\"eventName\": \"tutorial_done\"}");
        JSONObject event = createdEvent();
        assertEquals("tutorial_done", event.getString("_eventName"));
        assertFalse(event.has("level"));
        // optLong gives 0 when the key is missing, so this passes whether the value is absent or
        // zero.
        assertEquals(0, event.optLong("_valueToSum"));
    }
}
