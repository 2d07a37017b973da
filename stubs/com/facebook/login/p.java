package com.facebook.login;

import unnamed.aoo;

/**
 * Stand-in for the Facebook SDK's LoginResult, under the name the project's code uses.
 */
public class p {
    private final aoo mAccessToken;

    p(aoo accessToken) {
        mAccessToken = accessToken;
    }

    public aoo getAccessToken() {
        return mAccessToken;
    }
}
