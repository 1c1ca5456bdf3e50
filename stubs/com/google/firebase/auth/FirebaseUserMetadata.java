// Stand-in for com.google.firebase.auth.FirebaseUserMetadata (Firebase is not served by Maven Central).
package com.google.firebase.auth;

/**
 * Times in milliseconds since the epoch. They are equal right after the sign-in that created the
 * account, which is how callers tell a new account from an existing one.
 */
public class FirebaseUserMetadata {

    private final long creationTimestamp;
    private final long lastSignInTimestamp;

    FirebaseUserMetadata(long creationTimestamp, long lastSignInTimestamp) {
        this.creationTimestamp = creationTimestamp;
        this.lastSignInTimestamp = lastSignInTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getLastSignInTimestamp() {
        return lastSignInTimestamp;
    }
}
