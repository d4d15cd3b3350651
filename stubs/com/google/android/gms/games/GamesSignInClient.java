/*
 * Stand-in for Google Play Games v2's sign-in client (see PlayGamesSdk).
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private static final String ACCOUNT = "account";
    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("play_games", Context.MODE_PRIVATE);
    }

    static Account[] deviceAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google");
    }

    static String signedInAccount(Context context) {
        return preferences(context).getString(ACCOUNT, null);
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedInAccount(activity) != null));
    }

    /** Signs in the device's first Google account; with none, the player stays signed out. */
    public Task<AuthenticationResult> signIn() {
        Account[] accounts = deviceAccounts(activity);
        if (signedInAccount(activity) == null && accounts.length > 0) {
            preferences(activity).edit().putString(ACCOUNT, accounts[0].name).apply();
        }
        return isAuthenticated();
    }

    /** A new one-time server auth code for the signed-in player and this web client ID. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (signedInAccount(activity) == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        return Tasks.forResult("4/" + serverClientId.hashCode() + "-" + UUID.randomUUID());
    }
}
