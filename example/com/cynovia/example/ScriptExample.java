package com.cynovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.cynovia.core.AppActivity;
import com.google.android.finsky.externalreferrer.InstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Runs the app as Android and the game would: the host's part, then AppActivity, then the script
 * calls of a file (system property "calls"), one a line as "EventName {json arguments}", each given
 * two seconds to end, printing every answer and event that reaches the script.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host.startFacebook();
        Host.installPlayStore(new InstallReferrerService(
                "utm_source=example&utm_medium=banner", 1765000000L, 1765000100L, "1.0.0"));
        Host.addDeviceAccount("player@example.com");
        JsbBridge.onNative((event, json) -> System.out.println("script <- " + event + " " + json));

        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] call = line.split(" ", 2);
            System.out.println("script -> " + line);
            JsbBridge.sendToNative(call[0], call[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        app.destroy();
    }
}
