package com.facebook;

import org.json.JSONObject;

import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken: the token, the permissions granted with it, the
 * user it was issued to (what the Graph stand-in GraphRequest answers about that user) and the
 * process's current token.
 */
public class AccessToken {
    /**
     * This stub keeps the current token only in memory, unlike the Facebook SDK, which persists it
     * across launches.
     */
    private static AccessToken sCurrent;
    private final String mToken;
    private final Set<String> mPermissions;
    final JSONObject mUser;

    public AccessToken(String token, Set<String> permissions, JSONObject user) {
        mToken = token;
        mPermissions = permissions;
        mUser = user;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
