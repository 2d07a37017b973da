package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics' FirebaseAnalytics (the real SDK is not served): logEvent logs
 * the event and its parameters, sorted by name, under the tag "FirebaseAnalytics". Event and Param
 * hold the names that the code logs.
 */
public class FirebaseAnalytics {
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
    }

    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        // This stub only writes the event to logcat and sends nothing, unlike Firebase Analytics,
        // which uploads logged events.
        Log.i("FirebaseAnalytics", text.toString());
    }
}
