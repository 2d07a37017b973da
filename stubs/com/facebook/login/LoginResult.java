package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's LoginResult.
 */
public class LoginResult {
    private final AccessToken mAccessToken;

    /**
     * Keeps only the token, unlike the SDK's LoginResult, which also carries the granted and
     * denied permissions.
     */
    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
