package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (the real SDK is not served): makes one token on
 * first request and keeps it for the life of the process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            // A random local value, not a token issued by Firebase as the SDK's is.
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        return mToken;
    }
}
