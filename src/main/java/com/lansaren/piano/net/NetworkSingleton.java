/*
 * Builds one shared Volley queue on first use, and every request added later goes through it.
 */
package com.lansaren.piano.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, made on the application context.
 */
public class NetworkSingleton {
    private static NetworkSingleton sInstance;
    private final RequestQueue mRequestQueue;

    private NetworkSingleton(Context context) {
        // The application context keeps the queue from holding on to an activity that has
        // finished.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads can't make two queues; only the first call's context is
     * used.
     */
    public static synchronized NetworkSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkSingleton(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
