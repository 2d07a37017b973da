/*
 * Turns nested Java maps and collections into org.json objects and arrays by recursion, then
 * prints the top object.
 */
package com.lansaren.piano;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Composes JSON text from a map whose values may be maps, collections, strings, numbers and
 * booleans.
 */
public class JsonComposer {
    public static String compose(Map<String, ?> map) {
        return toJson(map).toString();
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so a key 7 becomes "7" and a null key
                    // becomes "null".
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (org.json.JSONException e) {
                    // JSONObject.put rejects a non-finite number such as NaN, and that failure
                    // surfaces as IllegalArgumentException.
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Null becomes JSONObject.NULL, so the key stays and prints as null: {"a":[1,null]} in
        // gives {"a":[1,null]} out. Any other value, strings and numbers alike, goes in as it is.
        return value == null ? JSONObject.NULL : value;
    }
}
