// Stand-in for Firebase's FirebaseApp: keeps the application context for the other Firebase
// stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance;

    private final Context mApplicationContext;

    private FirebaseApp(final Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(final Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Gives null before initializeApp; the library throws IllegalStateException instead.
     */
    public static FirebaseApp getInstance() {
        return sInstance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
