package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage's StorageMetadata: the reference of the stored object.
 */
public class StorageMetadata {
    private final StorageReference mReference;

    StorageMetadata(StorageReference reference) {
        mReference = reference;
    }

    public StorageReference getReference() {
        return mReference;
    }
}
