package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore: documents kept in memory by path for the life of the process.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore sInstance;
    /**
     * Documents live only in this process's memory, unlike Firestore, which syncs them with the
     * server.
     */
    final Map<String, Map<String, Object>> mDocuments = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }
}
