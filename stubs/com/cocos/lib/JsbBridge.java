/*
 * Stand-in for the Cocos engine's script bridge (com.cocos.lib.JsbBridge), which ships inside the
 * engine and is not served. It holds both halves: the native callback that the engine calls for a
 * script's call, and the script-side listener that what is sent to the script reaches.
 */
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;
    private static ICallback scriptListener;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0, String arg1) {
        if (scriptListener != null) {
            scriptListener.onScript(arg0, arg1);
        }
    }

    /** The script's half: a call from script to native. */
    public static void sendToNative(String arg0, String arg1) {
        callback.onScript(arg0, arg1);
    }

    /** The script's half: receives what native sends to the script. */
    public static void onNative(ICallback listener) {
        scriptListener = listener;
    }
}
