/*
 * Keeps the application context in a static field set in onCreate, so getContext returns null
 * until the Application itself has been created.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; its static context serves helpers that run without an activity.
 */
public class EyuApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }
}
