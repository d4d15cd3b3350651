/*
 * Exposes Google Play Games sign-in to script code. init initializes the Play Games SDK and
 * registers three script events. Each event runs an asynchronous Play Games call and answers
 * through its resolver. Both sign-in paths chain an authentication check into a current-player
 * lookup and turn the player into a map of id, name and photo, while getAuthToken requests a
 * server-side access code. Each internal task is finished by its own TaskCompletionSource, which
 * always receives a result, with null standing for failure, so script always gets a value back
 * rather than an error. Every Play Games client is obtained by casting the stored context to
 * Activity, so init must be given an Activity.
 */
package com.cynovia.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.cynovia.core.JsbBridgeWrapper;
import com.cynovia.core.SDKInterface;

import java.util.HashMap;
import java.util.Map;

public class AccountSDK implements SDKInterface {
    private static String TAG = AccountSDK.class.getSimpleName();
    /**
     * Set once by init and read by every sign-in call, each of which casts it to Activity.
     */
    private Context context;

    @Override
    public void init(Context context, Map<String, Object> param) {
        this.context = context;
        // Initialization happens before the listeners are registered, so no script event can reach
        // a Play Games client first.
        PlayGamesSdk.initialize(context);

        // setup script event listener
        setupListeners();
    }

    private void setupListeners() {
        // Each listener replies exactly once, from the completion listener; because silentSignIn's
        // task is always completed with a result, getResult does not throw here and a failed check
        // reaches script as a null reply.
        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("AccountSDK.silentSignIn", (args, resolver) -> {
                    silentSignIn().addOnCompleteListener(task -> {
                        resolver.invoke(player2Map(task.getResult()));
                    });
                });
        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("AccountSDK.signIn", (args, resolver) -> {
                    signIn().addOnCompleteListener(task -> {
                        // Same reply shape as silentSignIn, but signIn may show the interactive
                        // Play Games sign-in to the user.
                        resolver.invoke(player2Map(task.getResult()));
                    });
                });
        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("AccountSDK.getAuthToken", (args, resolver) -> {
                    getAuthToken().addOnCompleteListener(task -> {
                        // The token is wrapped under "authToken"; when the request fails the value
                        // is null, so script receives a map holding that key with a null value.
                        Map<String, Object> ret = new HashMap<>();
                        ret.put("authToken", task.getResult());
                        resolver.invoke(ret);
                    });
                });
    }

    /**
     * Builds a plain map the bridge can send; a null player, which is what both sign-in paths
     * produce when not authenticated, becomes a null reply.
     */
    private Map<String, Object> player2Map(Player player) {
        if (player == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", player.getPlayerId());
        map.put("name", player.getDisplayName());
        // The photo is the icon URI as a string, or null when the player has no icon.
        map.put("photo", player.getIconImageUri() == null ? null : player.getIconImageUri().toString());
        return map;
    }

    private Task<Player> silentSignIn() {
        Log.d(TAG, "silentSignIn:-1");
        // The chain's own outcome is copied into this source, so any failure along the way becomes
        // a successful task holding null.
        TaskCompletionSource<Player> completionSource = new TaskCompletionSource<>();
        PlayGames.getGamesSignInClient((Activity) context).isAuthenticated()
                .continueWithTask(task -> {
                    // A failed check counts as signed out, so getResult is only read after
                    // isSuccessful has been confirmed.
                    boolean isAuthenticated =
                            (task.isSuccessful() && task.getResult().isAuthenticated());

                    if (isAuthenticated) {
                        // Continue with Play Game services
                        return PlayGames.getPlayersClient((Activity) context).getCurrentPlayer();
                    } else {
                        // Not signed in: resolve with no player
                        return Tasks.forResult(null);
                    }
                })
                .addOnCompleteListener(task -> {
                    // A failure in getCurrentPlayer is also mapped to null here rather than passed
                    // on as an error.
                    completionSource.setResult(task.isSuccessful() ? task.getResult() : null);
                });
        return completionSource.getTask();
    }

    private Task<Player> signIn() {
        TaskCompletionSource<Player> completionSource = new TaskCompletionSource<>();
        // Identical to silentSignIn except that the chain starts from signIn instead of
        // isAuthenticated.
        PlayGames.getGamesSignInClient((Activity) context).signIn()
                .continueWithTask(task ->
                {
                    boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());

                    if (isAuthenticated) {
                        // Continue with Play Game services
                        return PlayGames.getPlayersClient((Activity) context).getCurrentPlayer();
                    } else {
                        // Not signed in: resolve with no player
                        return Tasks.forResult(null);
                    }
                })
                .addOnCompleteListener(task -> {
                    completionSource.setResult(task.isSuccessful() ? task.getResult() : null);
                });
        return completionSource.getTask();
    }

    private Task<String> getAuthToken() {
        TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        // The web client ID comes from the app's string resources, and false leaves refresh-token
        // issuance unforced.
        PlayGames.getGamesSignInClient((Activity) context)
                .requestServerSideAccess(context.getString(R.string.oauth_2_web_client_id), false)
                .addOnCompleteListener(task -> {
                    // On failure the source is completed with null instead of the exception.
                    if (task.isSuccessful()) {
                        completionSource.setResult(task.getResult());
                    } else {
                        completionSource.setResult(null);
                    }
                });
        return completionSource.getTask();
    }
}
