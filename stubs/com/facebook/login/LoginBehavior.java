package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginBehavior. Field e (set by the project's code through
 * reflection): whether the Facebook app's own login screen may be used; when false, LoginManager
 * starts the web one.
 */
public enum LoginBehavior {
    /**
     * This stub has only NATIVE_WITH_FALLBACK, while the Facebook SDK also offers WEB_ONLY and
     * other behaviours.
     */
    NATIVE_WITH_FALLBACK;

    boolean e = true;
}
