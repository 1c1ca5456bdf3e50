// Stand-in for the Google Sign-In account picker screen (play-services-auth, not served on Maven
// Central). Own code: it signs in to a local account without any network access.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Picks the local account, records it in the app's SharedPreferences file "google_signin_standin"
 * and finishes at once with RESULT_OK. The result Intent carries the account name and type under
 * AccountManager.KEY_ACCOUNT_NAME / KEY_ACCOUNT_TYPE, which GoogleSignIn.getSignedInAccountFromIntent
 * reads.
 *
 * Account choice: the account recorded by an earlier sign-in, else the first "com.google" account
 * known to the AccountManager, else LOCAL_ACCOUNT_NAME.
 */
public class SignInActivity extends Activity {
    static final String ACCOUNT_TYPE = "com.google";
    static final String LOCAL_ACCOUNT_NAME = "local-user@localhost";
    static final String PREFS_NAME = "google_signin_standin";
    static final String PREF_ACCOUNT_NAME = "account_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String name = prefs.getString(PREF_ACCOUNT_NAME, null);
        if (name == null) {
            Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
            name = accounts.length > 0 ? accounts[0].name : LOCAL_ACCOUNT_NAME;
        }
        prefs.edit().putString(PREF_ACCOUNT_NAME, name).apply();

        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        setResult(RESULT_OK, result);
        finish();
    }
}
