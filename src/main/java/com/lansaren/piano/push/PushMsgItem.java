/*
 * Reads its two fields from the wrapped map on each call.
 */
package com.lansaren.piano.push;

import java.util.Map;

/**
 * One entry of the remote config list push_msg: the push type and its notification text (msg).
 */
public class PushMsgItem {
    private final Map mMap;

    public PushMsgItem(Map map) {
        mMap = map;
    }

    /**
     * Both getters turn a missing value into the text "null" rather than null.
     */
    public String getType() {
        return String.valueOf(mMap.get("type"));
    }

    public String getMsg() {
        return String.valueOf(mMap.get("msg"));
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
