package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's SetOptions: merge() makes set add fields instead of replacing.
 */
public class SetOptions {
    final boolean mMerge;

    private SetOptions(boolean merge) {
        mMerge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
