package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firestore's DocumentReference: set replaces the document at the path, or with
 * SetOptions.merge() adds the fields to it (making it if needed). A path must name a document
 * (collection/document pairs).
 */
public class DocumentReference {
    private final FirebaseFirestore mStore;
    private final String mPath;

    DocumentReference(FirebaseFirestore store, String path) {
        if (path.isEmpty() || path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference: " + path);
        }
        mStore = store;
        mPath = path;
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (mStore) {
            mStore.mDocuments.put(mPath, new HashMap<>(data));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (mStore) {
            Map<String, Object> doc = mStore.mDocuments.get(mPath);
            if (doc == null || !options.mMerge) {
                doc = new HashMap<>();
                mStore.mDocuments.put(mPath, doc);
            }
            // Merges only top-level fields, so a nested map is replaced whole, unlike Firestore,
            // whose merge goes into nested maps field by field.
            doc.putAll(data);
        }
        return Tasks.forResult(null);
    }
}
