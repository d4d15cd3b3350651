/*
 * Exercises AccountSDK through the script bridge, with a Google account placed on the emulated
 * device by Host. Each call goes through ScriptTest.call, which waits two seconds and demands
 * exactly one answer.
 */
package com.cynovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.cynovia.example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends ScriptTest {
    @Test
    public void signInAnswersTheDevicePlayerAndSilentSignInKeepsHim() throws Exception {
        Host.addDeviceAccount("hero@example.com");
        JSONObject player = call("AccountSDK.signIn", "{}");
        assertEquals("hero", player.getString("name"));
        // The photo value ends with the player's ID.
        assertTrue(player.getString("photo").endsWith(player.getString("id")));
        // Compares the whole JSON text, so silent sign-in must answer exactly the same fields and
        // values as the first sign-in.
        assertEquals(player.toString(), call("AccountSDK.silentSignIn", "{}").toString());
    }

    @Test
    public void whenThePlayerCannotBeFetchedBothSignInsAnswerNull() throws Exception {
        Host.addDeviceAccount("hero@example.com");
        call("AccountSDK.signIn", "{}");
        // Removing the device account after a successful sign-in leaves the SDK unable to fetch
        // the player.
        AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(new Account("hero@example.com", "com.google"));
        assertNull(call("AccountSDK.silentSignIn", "{}"));
        assertNull(call("AccountSDK.signIn", "{}"));
    }

    @Test
    public void getAuthTokenAnswersANewServerCode() throws Exception {
        Host.addDeviceAccount("hero@example.com");
        call("AccountSDK.signIn", "{}");
        String first = call("AccountSDK.getAuthToken", "{}").getString("authToken");
        // Two requests in a row must give different codes, so a cached token would fail here.
        assertNotEquals(first, call("AccountSDK.getAuthToken", "{}").getString("authToken"));
    }

    @Test
    public void withNobodySignedInEveryCallAnswersNull() throws Exception {
        assertNull(call("AccountSDK.silentSignIn", "{}"));
        assertNull(call("AccountSDK.signIn", "{}"));
        // Unlike the sign-ins, which answer plain null, getAuthToken still answers an object whose
        // authToken is missing or JSON null; isNull is true in both cases.
        assertTrue(call("AccountSDK.getAuthToken", "{}").isNull("authToken"));
    }
}
