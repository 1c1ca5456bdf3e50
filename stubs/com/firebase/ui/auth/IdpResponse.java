// Stand-in for com.firebase.ui.auth.IdpResponse (FirebaseUI is not served by Maven Central).
package com.firebase.ui.auth;

import android.content.Intent;

/**
 * The outcome of a sign-in, read from the result Intent of SignInActivity.
 */
public class IdpResponse {

    static final String EXTRA_UID = "com.firebase.ui.auth.IdpResponse.UID";

    private IdpResponse() {
    }

    /**
     * Null when the flow was cancelled (no result Intent from SignInActivity).
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_UID)) {
            return null;
        }
        return new IdpResponse();
    }
}
