/*
 * Stand-in for Google Play Games v2's player (see PlayGamesSdk): made from the signed-in account.
 */
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String accountName;

    Player(String accountName) {
        this.accountName = accountName;
    }

    public String getPlayerId() {
        return Integer.toHexString(accountName.hashCode());
    }

    public String getDisplayName() {
        return accountName.split("@")[0];
    }

    public Uri getIconImageUri() {
        return Uri.parse("content://com.google.android.gms.games/images/" + getPlayerId());
    }
}
