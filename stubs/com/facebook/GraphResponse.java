package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse: the object a Graph request answered (null
 * when the request failed).
 */
public class GraphResponse {
    private final JSONObject mObject;

    public GraphResponse(JSONObject object) {
        mObject = object;
    }
}
