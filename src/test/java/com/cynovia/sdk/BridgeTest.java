/*
 * Checks the bridge wiring itself. AppActivity's setup must register a listener for each SDK,
 * arguments must arrive as nested Java maps, lists and boxed numbers, and an unknown event must
 * get no answer.
 */
package com.cynovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.JsbBridge;
import com.cynovia.core.JsbBridgeWrapper;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeTest extends ScriptTest {
    @Test
    public void startRegistersEverySdkAndDestroyEndsThem() throws Exception {
        assertNull(call("AccountSDK.silentSignIn", "{}"));
        assertNull(call("FacebookSDK.logEvent", "{\"eventName\": \"start\"}"));
        // Only the key's presence is checked, since the distinct ID is generated at random.
        assertTrue(call("ThinkingDataSDK.getDistinctId", "{}").has("distinctId"));
        assertEquals(0, call("PaymentSDK.isFeatureSupported", "{\"feature\": \"subscriptions\"}").getInt("code"));

        app.destroy();
        // PaymentSDK's onDestroy is seen only through its log line.
        assertTrue(logs("PaymentSDK").contains("Destroying the manager."));
    }

    @Test
    public void scriptArgumentsBecomeMapsListsAndNumbers() throws Exception {
        // A one-element array lets the listener lambda hand its arguments out to the test.
        Map<String, Object>[] seen = new Map[1];
        JsbBridgeWrapper.getInstance().addScriptEventListener("Test.echo", (args, resolver) -> {
            seen[0] = args;
            resolver.invoke(args.get("nested"));
        });
        String answer = call("Test.echo",
                "{\"nested\": {\"list\": [1, 3000000000, 2.5, \"text\", null, {\"flag\": true}]}}").toString();

        List<Object> list = (List<Object>) ((Map<String, Object>) seen[0].get("nested")).get("list");
        Map<String, Object> flag = new HashMap<>();
        flag.put("flag", true);
        // Expects 3000000000 as a Long, since it exceeds the int range, while 1 stays an Integer;
        // JSON null arrives as Java null.
        assertEquals(Arrays.asList(1, 3000000000L, 2.5, "text", null, flag), list);
        // The resolver's map is written back without spaces, so this exact string is checked.
        assertEquals("{\"list\":[1,3000000000,2.5,\"text\",null,{\"flag\":true}]}", answer);

        // Sent directly rather than through call, which would fail its one-answer assertion when
        // no answer comes.
        JsbBridge.sendToNative("Test.unknown", "{}");
        assertTrue(received("Test.unknown").isEmpty());
    }
}
