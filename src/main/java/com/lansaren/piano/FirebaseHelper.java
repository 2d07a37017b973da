/*
 * Connects Firebase analytics and storage to the Lua side of a Cocos2d-x game. configure must run
 * first: it stores the analytics instance on the singleton and the activity in a static field, and
 * logScreen and the upload callbacks both depend on them. An upload puts a file in the default
 * storage bucket, then requests its download URL. The outcome is sent as a JSON string to a Lua
 * function handle on the GL thread, via the activity. logEvent forwards its event to LogEventProxy
 * unchanged.
 */
package com.lansaren.piano;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class FirebaseHelper {
    private static final String TAG = "FirebaseHelper";
    /**
     * Set only by configure; logScreen reads it through getInstance, so it is null if configure
     * has not run.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static so the static upload methods can post Lua callbacks; set by configure.
     */
    private static AppActivity _activity;
    /**
     * Obtained when the class is first initialized and shared by both upload overloads.
     */
    private static FirebaseStorage _storage = FirebaseStorage.getInstance();

    static FirebaseHelper instance;

    /**
     * Creates the instance on first call and returns the same one after that.
     */
    public static FirebaseHelper getInstance() {
        if (instance == null)
            instance = new FirebaseHelper();

        return instance;
    }

    public void configure(AppActivity app) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(app);
        _activity = app;

        // Starts file logging with the "main" prefix on the configured activity.
        LogConfig logConf = new LogConfig();
        logConf.filePrefix = "main";
        Log.init(_activity, logConf);
    }

    public static void logEvent(String event, String jsonValue) {
        LogEventProxy.logEvent(event, jsonValue);
    }

    /**
     * Logs a screen_view of the named screen through the analytics instance that configure made.
     */
    public static void logScreen(String name) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        getInstance().mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * Uploads the content at the Uri under saveName in the default bucket, then fetches its
     * download URL. The callback receives code 100 if the upload failed, code 0 plus url on
     * success, and code 200 if no URL came back. A callback of 0 means nothing is reported.
     */
    public static void uploadFile(String saveName, Uri file, final int callback) {
        // saveName is a path under the bucket root; slashes in it create nested storage paths.
        StorageReference imageRef= _storage.getReference().child(saveName);
        // Both listeners are registered on the same upload task, and only one of them runs,
        // depending on the outcome.
        imageRef.putFile(file)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        android.util.Log.d(TAG, "upload onFailure" + e);
                        if (callback != 0) {
                            // Lua may only be called on the GL thread, so the result is posted
                            // through the activity rather than called from the listener.
                            _activity.runOnGLThreadWhenResume(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, Object> result = new HashMap<>();
                                    result.put("code", 100);
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, JsonComposer.compose(result));
                                }
                            });
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        try {
                            // Any exception while getting the URL, such as missing metadata, is
                            // caught and only logged, and then no Lua callback is made.
                            Task<Uri> downloadUrl = taskSnapshot.getMetadata().getReference().getDownloadUrl();
                            downloadUrl.addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(Task<Uri> task) {
                                    // A failed URL request is treated like a null result, which
                                    // leads to code 200 below.
                                    Uri uri = task.isSuccessful() ? task.getResult() : null;
                                    if (uri != null) {
                                        android.util.Log.d(TAG, "downloadUrl = " + uri);
                                        android.util.Log.d(TAG, "downloadUrl.getPath = " + uri.getPath());
                                        android.util.Log.d(TAG, "callback = " + callback);
                                        // Copied into a final local so the GL-thread runnable can
                                        // capture it.
                                        final String url = uri.toString();
                                        if (callback != 0) {
                                            _activity.runOnGLThreadWhenResume(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Map<String, Object> result = new HashMap<>();
                                                    result.put("code", 0);
                                                    result.put("url", url);
                                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, JsonComposer.compose(result));
                                                }
                                            });
                                        }
                                    } else {
                                        if (callback != 0) {
                                            _activity.runOnGLThreadWhenResume(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Map<String, Object> result = new HashMap<>();
                                                    result.put("code", 200);
                                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, JsonComposer.compose(result));
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "downloadUrl is null", e);
                        }
                    }
                });
    }

    /**
     * Same flow and result codes as the Uri overload; the local path is first wrapped with
     * Uri.fromFile as a file URI.
     */
    public static void uploadFile(String saveName, final String localfile, final int callback) {
        StorageReference imageRef= _storage.getReference().child(saveName);
        android.util.Log.d("dev uploadFile",localfile);
        Uri file = Uri.fromFile(new File(localfile));
        imageRef.putFile(file)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        android.util.Log.d(TAG, "upload onFailure" + e);
                        if (callback != 0) {
                            _activity.runOnGLThreadWhenResume(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, Object> result = new HashMap<>();
                                    result.put("code", 100);
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, JsonComposer.compose(result));
                                }
                            });
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        try {
                            // As in the Uri overload, an exception here is only logged and no
                            // callback follows.
                            Task<Uri> downloadUrl = taskSnapshot.getMetadata().getReference().getDownloadUrl();
                            downloadUrl.addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(Task<Uri> task) {
                                    // A failed task yields null here, which reports code 200
                                    // rather than the url.
                                    Uri uri = task.isSuccessful() ? task.getResult() : null;
                                    if (uri != null) {
                                        android.util.Log.d(TAG, "downloadUrl = " + uri);
                                        android.util.Log.d(TAG, "downloadUrl.getPath = " + uri.getPath());
                                        android.util.Log.d(TAG, "callback = " + callback);
                                        final String url = uri.toString();
                                        if (callback != 0) {
                                            _activity.runOnGLThreadWhenResume(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Map<String, Object> result = new HashMap<>();
                                                    result.put("code", 0);
                                                    result.put("url", url);
                                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, JsonComposer.compose(result));
                                                }
                                            });
                                        }
                                    } else {
                                        if (callback != 0) {
                                            _activity.runOnGLThreadWhenResume(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Map<String, Object> result = new HashMap<>();
                                                    result.put("code", 200);
                                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, JsonComposer.compose(result));
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "downloadUrl is null", e);
                        }
                    }
                });
    }

}
