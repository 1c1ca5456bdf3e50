// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth, not served on Maven
// Central). Only the two calls GoogleAccountCredential (google-api-client-android) makes.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** The token every signed-in local account gets; the Drive stand-in server does not check it. */
    public static final String LOCAL_TOKEN = "local-token";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return LOCAL_TOKEN;
    }

    public static void clearToken(Context context, String token) {
        // Local tokens are not cached anywhere, so there is nothing to clear.
    }
}
