/*
 * Builds the four SDK bridges once per Activity instance and drives their lifecycle. onCreate
 * initialises them in list order, and of the four only ThinkingDataSDK gets settings: its app ID
 * and server, read from string resources. onDestroy ends each SDK before the Activity itself ends.
 */
package com.cynovia.core;

import android.app.Activity;
import android.os.Bundle;

import com.cynovia.sdk.AccountSDK;
import com.cynovia.sdk.FacebookSDK;
import com.cynovia.sdk.PaymentSDK;
import com.cynovia.sdk.R;
import com.cynovia.sdk.ThinkingDataSDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: creates the four SDKs, initialises them with this Activity and ends them with it.
 */
public class AppActivity extends Activity {
    /**
     * The list order is both the init order and the destroy order.
     */
    private final List<SDKInterface> sdks = Arrays.asList(
            new AccountSDK(), new PaymentSDK(), new FacebookSDK(), new ThinkingDataSDK());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (SDKInterface sdk : sdks) {
            // A fresh map per SDK, so a change one SDK makes to its settings never reaches
            // another; the other three receive it empty.
            Map<String, Object> param = new HashMap<>();
            if (sdk instanceof ThinkingDataSDK) {
                param.put("app_id", getString(R.string.td_app_id));
                param.put("server", getString(R.string.td_server));
            }
            sdk.init(this, param);
        }
    }

    @Override
    protected void onDestroy() {
        for (SDKInterface sdk : sdks) {
            sdk.onDestroy();
        }
        // Runs only after every SDK has ended, so their onDestroy still sees a live Activity.
        super.onDestroy();
    }
}
