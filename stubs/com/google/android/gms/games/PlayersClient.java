/*
 * Stand-in for Google Play Games v2's players client (see PlayGamesSdk).
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class PlayersClient {
    private final Activity activity;

    PlayersClient(Activity activity) {
        this.activity = activity;
    }

    /** Fails when the signed-in account is no longer on the device. */
    public Task<Player> getCurrentPlayer() {
        String account = GamesSignInClient.signedInAccount(activity);
        if (account != null && !Arrays.asList(GamesSignInClient.deviceAccounts(activity))
                .contains(new Account(account, "com.google"))) {
            return Tasks.forException(new IllegalStateException("Account not on the device"));
        }
        return Tasks.forResult(account == null ? null : new Player(account));
    }
}
