// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth, not
// served on Maven Central). Caught by GoogleAccountCredential, which calls getIntent().
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that lets the user fix the problem. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
