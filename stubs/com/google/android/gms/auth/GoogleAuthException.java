// Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth, not served on
// Maven Central). Caught by GoogleAccountCredential (google-api-client-android).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
