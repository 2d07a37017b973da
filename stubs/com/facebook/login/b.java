package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's DefaultAudience, under the name the project's code uses: who
 * may see what the app posts.
 */
public enum b {
    ONLY_ME, FRIENDS, EVERYONE
}
