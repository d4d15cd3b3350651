package com.cynovia.core;

import android.content.Context;

import java.util.Map;

/**
 * One SDK bridge: AppActivity creates it, calls init once with its settings and onDestroy when the
 * Activity ends.
 */
public interface SDKInterface {
    void init(Context context, Map<String, Object> param);

    default void onDestroy() {}
}
