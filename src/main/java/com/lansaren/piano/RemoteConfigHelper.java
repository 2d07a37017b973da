/*
 * Sets up Firebase and the Remote Config defaults once, then reads single values by key from the
 * shared instance.
 */
package com.lansaren.piano;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.redgame.piano.gogo.R;

/**
 * The game's remote settings: Firebase Remote Config with the in-app defaults of
 * res/xml/remote_config_defaults.xml.
 */
public class RemoteConfigHelper {
    public static void initRemoteConfig(Context context) {
        // Must run before getInstance, which needs a default FirebaseApp.
        FirebaseApp.initializeApp(context);
        // The defaults are set asynchronously, and this call does not wait for them.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public static String getString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static boolean getBoolean(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }
}
