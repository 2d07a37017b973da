package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper. The engine's GL thread is the main looper
 * here; user defaults live in the SharedPreferences file "Cocos2dxPrefsFile", as in the engine.
 */
public class Cocos2dxHelper {
    public static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static Activity sActivity;
    private static final Set<PreferenceManager.OnActivityResultListener> sListeners =
            new LinkedHashSet<>();

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        sListeners.add(listener);
    }

    /** Hands an activity result to every listener, as the engine's activity does. */
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PreferenceManager.OnActivityResultListener listener : sListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        sActivity.runOnUiThread(runnable);
    }

    public static void runOnGLThread(Runnable runnable) {
        // Always posted for later, on the same main thread as UI work, whereas runOnUiThread
        // called from the main thread runs at once.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static SharedPreferences prefs() {
        return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }
}
