// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not served
// on Maven Central). Signs in to a local account through SignInActivity; no Google servers involved.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /**
     * The local sign-in grants whatever the options ask for (email, scopes), so they are not kept.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /**
     * Reads the result Intent written by SignInActivity. The account (served GoogleSignInAccount)
     * carries the account name as its email, and getAccount() gives it back as an Account.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (type == null) {
            type = SignInActivity.ACCOUNT_TYPE;
        }
        return Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(name, type)));
    }
}
