// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase is not served by Maven Central).
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Writes recorded exceptions to the log instead of sending them.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded non-fatal exception", throwable);
    }
}
