/*
 * Converts the fields of a JSON object into a Bundle and sends it, with the event name, to
 * Firebase Analytics on the application context.
 */
package com.lansaren.piano;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.cpp.EyuApplication;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Logs the game's analytics events through Firebase Analytics. The fields of the JSON object become
 * the event's parameters: whole numbers as long, other numbers as double, the rest as text.
 */
public class LogEventProxy {
    public static void logEvent(String event, String jsonValue) {
        Bundle params = new Bundle();
        try {
            JSONObject json = new JSONObject(jsonValue);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                // org.json gives Integer or Long for whole numbers and Double otherwise. For
                // example, {"level":3,"score":1.5,"ok":true} gives level 3L, score 1.5 and ok
                // "true".
                if (value instanceof Integer || value instanceof Long) {
                    params.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    params.putDouble(key, ((Number) value).doubleValue());
                } else {
                    // Nested objects and arrays go in as their JSON text, and JSON null goes in as
                    // "null".
                    params.putString(key, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            // Bad JSON fails in the constructor, so the event is still logged, but with no
            // parameters.
            android.util.Log.e("LogEventProxy", "bad event parameters " + jsonValue, e);
        }
        FirebaseAnalytics.getInstance(EyuApplication.getContext()).logEvent(event, params);
    }
}
