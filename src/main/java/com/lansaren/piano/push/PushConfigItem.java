/*
 * Wraps one parsed map and reads each field on demand; nothing is checked up front.
 */
package com.lansaren.piano.push;

import java.util.Map;

/**
 * One entry of the remote config list push_config: id (job and notification id), type (one of
 * PushManager's PUSH_TYPE_* values), hour, minute, dayOfWeek (1..7, anything else for daily),
 * maxPushTimes, rookieProtect and activeProtect (days). A missing number reads as 0.
 */
public class PushConfigItem {
    private final Map mMap;

    public PushConfigItem(Map map) {
        mMap = map;
    }

    /**
     * Any Number works, so 8, 8L and 8.0 all read as 8, and 8.9 also reads as 8. A value that is
     * not a number throws ClassCastException.
     */
    private int getInt(String key) {
        Object value = mMap.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public int getId() {
        return getInt("id");
    }

    public String getType() {
        // A missing type gives the text "null", not null.
        return String.valueOf(mMap.get("type"));
    }

    public int getHour() {
        return getInt("hour");
    }

    public int getMinute() {
        return getInt("minute");
    }

    public int getDayOfWeek() {
        return getInt("dayOfWeek");
    }

    public int getMaxPushTimes() {
        return getInt("maxPushTimes");
    }

    public int getRookieProtect() {
        return getInt("rookieProtect");
    }

    public int getActiveProtect() {
        return getInt("activeProtect");
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
