package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's DefaultAudience: who may see what the app posts.
 */
public enum DefaultAudience {
    /**
     * This stub has no NONE value, unlike the Facebook SDK's DefaultAudience, which has one.
     */
    ONLY_ME, FRIENDS, EVERYONE
}
