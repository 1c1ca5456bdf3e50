// Stand-in for com.google.firebase.FirebaseApp (Firebase is not served by Maven Central).
package com.google.firebase;

import android.content.Context;

/**
 * The default Firebase app of this process. The real one is set up at start by a content
 * provider; this stand-in finds the running Application by itself. FirebaseDatabase and
 * FirebaseAuth keep their state per FirebaseApp, so a new Application (as every Robolectric test
 * has) starts with an empty database and no signed-in user. In a real process there is only one
 * Application, so there is only one of each.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp getInstance() {
        Context current = currentApplication();
        if (instance == null || (current != null && instance.applicationContext != current)) {
            instance = new FirebaseApp(current);
        }
        return instance;
    }

    /**
     * Null only outside a running Android application.
     */
    public Context getApplicationContext() {
        return applicationContext;
    }

    private static Context currentApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
