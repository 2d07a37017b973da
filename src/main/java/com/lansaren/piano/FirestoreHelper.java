/*
 * Sends writes to Firestore and reports each outcome asynchronously. setDoc parses JSON text with
 * JsonParser and hands the result to Lua on the GL thread. mergeDoc takes a ready map and hands
 * success to Java code. Both use the default Firestore instance and log through Log.
 */
package com.lansaren.piano;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.util.Map;

/**
 * Writes the game's documents to Firestore.
 */
public class FirestoreHelper {
    private static final String TAG = "FirestoreHelper";
    private final static String EVENT_SET_DOC = "EVENT_SET_DOC";
    private final static String EVENT_ERROR_SET_DOC = "EVENT_ERROR_SET_DOC";

    /**
     * Writes the JSON object as the document at path. A non-zero callback gets EVENT_SET_DOC or
     * EVENT_ERROR_SET_DOC.
     */
    public static void setDoc(final String path, String json, final int callback) {
        // JsonParser.map runs before the write starts, so bad JSON throws IllegalArgumentException
        // here and no callback is ever made.
        FirebaseFirestore.getInstance().document(path).set(JsonParser.map(json)).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                final String event = task.isSuccessful() ? EVENT_SET_DOC : EVENT_ERROR_SET_DOC;
                Log.d(TAG, "setDoc " + path + " " + event);
                // Zero means no Lua function was given, and the outcome is then only logged.
                if (callback != 0) {
                    // Firestore's listener runs on the main thread, but the Lua function must be
                    // called on the GL thread.
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, event);
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds the fields to the document at path and runs onSuccess once they are written.
     */
    public static void mergeDoc(final String path, Map<String, Object> data, final Runnable onSuccess) {
        // SetOptions.merge keeps the fields that are not in data, whereas setDoc replaces the
        // whole document.
        FirebaseFirestore.getInstance().document(path).set(data, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    onSuccess.run();
                } else {
                    // A failure is only logged; onSuccess never runs and the caller hears nothing.
                    Log.e(TAG, "mergeDoc " + path + " failed " + task.getException());
                }
            }
        });
    }
}
