// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase is not served by Maven Central).
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Sign-in with one local account and no server. The account lives as long as the process (one per
 * FirebaseApp, see there): the first sign-in creates it, so its creation and last sign-in times are
 * equal; a later sign-in after signOut() finds it again with a later sign-in time. Deleting the
 * user (FirebaseUser.delete) removes the account, so the next sign-in creates a new one.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private FirebaseUser account;
    private boolean signedIn;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp current = FirebaseApp.getInstance();
        if (instance == null || instance.app != current) {
            instance = new FirebaseAuth(current);
        }
        return instance;
    }

    /**
     * Null when no one is signed in.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return signedIn ? account : null;
    }

    public synchronized void signOut() {
        signedIn = false;
    }

    /**
     * Only in the stand-in: what the sign-in screen (com.firebase.ui.auth.SignInActivity) calls
     * when the sign-in completes. Returns the signed-in user.
     */
    public synchronized FirebaseUser signInLocalUser() {
        long now = System.currentTimeMillis();
        if (account == null) {
            String uid = UUID.randomUUID().toString().replace("-", "");
            account = new FirebaseUser(this, uid, new FirebaseUserMetadata(now, now));
        } else {
            long created = account.getMetadata().getCreationTimestamp();
            account.setMetadata(new FirebaseUserMetadata(created, Math.max(now, created + 1)));
        }
        signedIn = true;
        return account;
    }

    synchronized void deleteAccount(FirebaseUser user) {
        if (account == user) {
            account = null;
            signedIn = false;
        }
    }
}
