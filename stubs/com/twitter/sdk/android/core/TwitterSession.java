package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterSession (and its TwitterAuthToken): the signed-in user's id,
 * screen name and OAuth token and secret.
 */
public class TwitterSession {
    public static class AuthToken {
        public final String token;
        public final String secret;

        public AuthToken(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }

    private final AuthToken mAuthToken;
    /**
     * A string here, where Twitter Kit's session keeps the user id as a long.
     */
    private final String mUserId;
    private final String mUserName;

    public TwitterSession(AuthToken authToken, String userId, String userName) {
        mAuthToken = authToken;
        mUserId = userId;
        mUserName = userName;
    }

    public AuthToken getAuthToken() {
        return mAuthToken;
    }

    @Override
    public String toString() {
        return "TwitterSession " + mUserId + " @" + mUserName;
    }
}
