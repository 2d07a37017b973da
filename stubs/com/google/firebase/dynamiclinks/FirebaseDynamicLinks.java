package com.google.firebase.dynamiclinks;

/**
 * Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (the real SDK is not served): hands out
 * link builders (see DynamicLink.Builder).
 */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

    /**
     * Needs no initialized FirebaseApp here, unlike the SDK.
     */
    public static FirebaseDynamicLinks getInstance() {
        return sInstance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
