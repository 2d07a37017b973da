package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase core's FirebaseApp: the default app only, which keeps the application
 * context that the other Firebase stand-ins work with.
 */
public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // In this stub a different application context replaces the default app, unlike the
        // Firebase SDK's initializeApp, which returns the existing default.
        if (sDefault == null || sDefault.mContext != context.getApplicationContext()) {
            sDefault = new FirebaseApp(context);
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
