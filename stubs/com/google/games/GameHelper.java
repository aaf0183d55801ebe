// Stand-in for Google Play Games' GameHelper sign-in helper: the player is the device's first
// Google account; sign-in succeeds with one (with a new access token when agree is set) and
// fails without. All helpers share one GoogleApiClient.
package com.google.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed(boolean cancelled);
        void onSignInSucceeded();
        void onSignInSucceededWithToken(String accessToken);
    }

    public static final int RC_SIGN_IN = 9001;
    public static boolean agree, grant;

    private static final GoogleApiClient client = new GoogleApiClient();

    private Activity activity;
    private GameHelperListener listener;
    private boolean debug;
    private boolean signedIn;
    private boolean signedOut;
    private String error;
    private String userId;
    private String accountName;
    private String accessToken;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        debug = enabled;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void onStart(Activity activity) {
        this.activity = activity;
        if (!signedOut) {
            signIn();
        }
    }

    public void onStop() {
        disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_CANCELED) {
            disconnect();
            error = "Sign-in cancelled";
            listener.onSignInFailed(true);
        }
    }

    public void disconnect() {
        signedIn = false;
        userId = null;
        accountName = null;
        accessToken = null;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void signOut() {
        disconnect();
        signedOut = true;
    }

    public void beginUserInitiatedSignIn() {
        signedOut = false;
        signIn();
    }

    private void signIn() {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (accounts.length == 0) {
            disconnect();
            error = "No Google account on this device";
            if (debug) {
                Log.d("GameHelper", "sign-in failed: " + error);
            }
            listener.onSignInFailed(false);
            return;
        }
        signedIn = true;
        error = null;
        accountName = accounts[0].name;
        userId = UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8)).toString();
        accessToken = agree ? UUID.randomUUID().toString() : null;
        if (debug) {
            Log.d("GameHelper", "signed in as " + userId);
        }
        if (accessToken != null) {
            listener.onSignInSucceededWithToken(accessToken);
        } else {
            listener.onSignInSucceeded();
        }
    }

    public Dialog makeSimpleDialog(String message) {
        return makeSimpleDialog(null, message);
    }

    public Dialog makeSimpleDialog(String title, String message) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    public Object getSignInError() {
        return error;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public static GoogleApiClient getApiClient() {
        return client;
    }

    public static GoogleApiClient getApiClientForGame() {
        return client;
    }
}
