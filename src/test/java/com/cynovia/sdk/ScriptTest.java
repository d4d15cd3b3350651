package com.cynovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.cynovia.core.AppActivity;
import com.cynovia.example.Host;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts AppActivity as Android does and acts as the game script through the Cocos bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScriptTest {
    private final List<String[]> received = new ArrayList<>();
    protected ActivityController<AppActivity> app;

    @Before
    public void startApp() {
        Host.startFacebook();
        JsbBridge.onNative((event, json) -> received.add(new String[] {event, json}));
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Sends a script call, runs what it posts within two seconds, and returns its one answer. */
    protected JSONObject call(String event, String args) throws JSONException {
        received.clear();
        JsbBridge.sendToNative(event, args);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> answers = received(event);
        assertEquals("answers to " + event, 1, answers.size());
        return answers.get(0).equals("null") ? null : new JSONObject(answers.get(0));
    }

    /** What reached the script under this name since the last call was sent. */
    protected List<String> received(String event) {
        List<String> found = new ArrayList<>();
        for (String[] message : received) {
            if (message[0].equals(event)) {
                found.add(message[1]);
            }
        }
        return found;
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The JSON object in the last message of this tag that holds the marker. */
    protected static JSONObject lastLogged(String tag, String marker) throws JSONException {
        List<String> found = logs(tag);
        found.removeIf(log -> !log.contains(marker));
        String log = found.get(found.size() - 1);
        return new JSONObject(log.substring(log.indexOf('{'), log.lastIndexOf('}') + 1));
    }
}
