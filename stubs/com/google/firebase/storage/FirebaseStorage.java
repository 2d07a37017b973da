package com.google.firebase.storage;

import org.cocos2dx.cpp.EyuApplication;

/**
 * Stand-in for Firebase Storage's FirebaseStorage (the real SDK is not served): the default bucket,
 * named after the app's package, kept in the app's files folder (see StorageReference).
 */
public class FirebaseStorage {
    private static final FirebaseStorage sInstance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    public StorageReference getReference() {
        // The bucket is named from the package, unlike the SDK, which uses the storage bucket in
        // the app's Firebase options.
        return new StorageReference(EyuApplication.getContext().getPackageName() + ".appspot.com", "");
    }
}
