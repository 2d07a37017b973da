package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginBehavior, under the name the project's code uses. Field e:
 * whether the Facebook app's own login screen may be used; when false, n starts the web one.
 */
public enum j {
    NATIVE_WITH_FALLBACK;

    boolean e = true;
}
