/*
 * Walks an org.json tree by recursion, turning each object into a HashMap and each array into an
 * ArrayList. map and list are the entry points and differ only in the kind of top-level value they
 * expect.
 */
package com.lansaren.piano;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into nested maps and lists; JSON null becomes null.
 */
public class JsonParser {
    /**
     * Text that is not a JSON object, for example "[1]", fails with an IllegalArgumentException
     * that wraps the JSONException.
     */
    public static Map<String, Object> map(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static List<Object> list(String json) {
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap is used, so the key order of the text is not kept.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSON null becomes Java null, so {"a":null} gives a map where containsKey("a") is true
        // and get("a") is null. Numbers, strings and booleans stay as org.json made them.
        return value == JSONObject.NULL ? null : value;
    }
}
