package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's DefaultLogger (Twitter Kit's own logging; nothing is logged
 * here).
 */
public class DefaultLogger {
    /**
     * logLevel is ignored and nothing is logged, where Twitter Kit's logger writes to the Android
     * log.
     */
    public DefaultLogger(int logLevel) {
    }
}
