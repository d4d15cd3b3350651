package com.cynovia.core;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Map;

public class Utils {
    /**
     * Puts each value by its type; any other value goes in as its string form.
     */
    public static Bundle mapToBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, value == null ? null : value.toString());
            }
        }
        return bundle;
    }

    /**
     * A map's JSON object, nested maps and lists included; null for null.
     */
    public static JSONObject toJSON(Object map) {
        return map == null ? null : new JSONObject((Map<?, ?>) map);
    }
}
