/*
 * Stand-in for Google Play Games v2 (com.google.android.gms.games), which no registry here serves.
 * Sign-in uses the device's Google account (AccountManager, type com.google) given by the host,
 * and keeps the signed-in account in the app's preferences, as the device keeps it across runs.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /** Nothing to set up: the stand-in's clients read the device's state when asked. */
    public static void initialize(Context context) {
    }
}
