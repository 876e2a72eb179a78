/*
 * Stand-in for Firebase core (com.google.firebase.FirebaseApp): no real Firebase project or service
 * is reachable here. initializeApp keeps the application Context, which the Auth and Remote Config
 * stand-ins use for the state they keep across app starts. Each new application object (a new
 * process, or a new test under Robolectric) replaces the kept app.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new FirebaseApp(applicationContext);
        }
        return instance;
    }

    /**
     * The app made by initializeApp. Like the real library, it fails when nothing initialised it.
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
