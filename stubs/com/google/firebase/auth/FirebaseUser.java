// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase is not served by Maven Central).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The local account of the stand-in FirebaseAuth. The uid is 32 hex digits, so it is a valid
 * database key.
 */
public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private volatile FirebaseUserMetadata metadata;

    FirebaseUser(FirebaseAuth auth, String uid, FirebaseUserMetadata metadata) {
        this.auth = auth;
        this.uid = uid;
        this.metadata = metadata;
    }

    public String getUid() {
        return uid;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }

    void setMetadata(FirebaseUserMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Removes the account and signs it out. The user's data in FirebaseDatabase stays, as it does
     * with the real services.
     */
    public Task<Void> delete() {
        auth.deleteAccount(this);
        return Tasks.forResult(null);
    }
}
