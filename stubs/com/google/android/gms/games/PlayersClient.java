/*
 * Stand-in for Google Play Games v2's players client (see PlayGamesSdk).
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Activity activity;

    PlayersClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Player> getCurrentPlayer() {
        String account = GamesSignInClient.signedInAccount(activity);
        return Tasks.forResult(account == null ? null : new Player(account));
    }
}
