/*
 * Routes script calls to SDK listeners. The Cocos bridge hands each call to onScript, which looks
 * up the listener by event name and parses the JSON argument text into plain Java maps, lists and
 * values. It then gives the listener a resolver that sends any result back to the script under the
 * same event name. Listeners live in the one shared instance, whose constructor registers the
 * bridge callback, so calls reach listeners only once getInstance has run.
 */
package com.cynovia.core;

import android.util.Log;

import com.cocos.lib.JsbBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Joins the Cocos script bridge to the SDKs: a script call (event name, JSON text of its arguments)
 * goes to the listener registered under that name, and its resolver answers under the same name.
 */
public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(Map<String, Object> args, Resolver resolver);
    }

    public interface Resolver {
        void invoke(Object result);
    }

    private static final String TAG = JsbBridgeWrapper.class.getSimpleName();
    /**
     * Created lazily by getInstance; every caller shares this one instance and its listener map.
     */
    private static JsbBridgeWrapper instance;
    private final Map<String, OnScriptEventListener> listeners = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls still build one instance and register the bridge
     * callback once.
     */
    public static synchronized JsbBridgeWrapper getInstance() {
        if (instance == null) {
            instance = new JsbBridgeWrapper();
        }
        return instance;
    }

    private JsbBridgeWrapper() {
        JsbBridge.setCallback(this::onScript);
    }

    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        // A later listener for the same event name replaces the earlier one.
        listeners.put(eventName, listener);
    }

    public void dispatchEventToScript(String eventName, Map<String, Object> params) {
        sendToScript(eventName, params);
    }

    private void sendToScript(String eventName, Object result) {
        // A null result becomes the text "null", since toJSON gives null and String.valueOf turns
        // a null object into "null"; ScriptTest.call reads that text back as null.
        JsbBridge.sendToScript(eventName, String.valueOf(Utils.toJSON(result)));
    }

    private void onScript(String eventName, String json) {
        OnScriptEventListener listener = listeners.get(eventName);
        // An unknown event gets only a warning and no answer.
        if (listener == null) {
            Log.w(TAG, "no listener for " + eventName);
            return;
        }
        try {
            Map<String, Object> args = toMap(new JSONObject(json));
            // The resolver may run later, for example from a posted callback, and each invoke
            // sends one more answer under the same name.
            listener.onScriptEvent(args, result -> sendToScript(eventName, result));
        } catch (JSONException e) {
            Log.e(TAG, "bad arguments for " + eventName + ": " + json, e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, and numbers keep the type org.json parsed them as: 1
        // stays an Integer, 3000000000 (over the int range) a Long, 2.5 a Double.
        return value == JSONObject.NULL ? null : value;
    }
}
