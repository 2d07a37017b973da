package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthCredential: a provider's id and the token (and, for OAuth 1,
 * secret) that the provider issued.
 */
public class AuthCredential {
    private final String mProvider;
    final String mToken;
    final String mSecret;

    AuthCredential(String provider, String token, String secret) {
        mProvider = provider;
        mToken = token;
        mSecret = secret;
    }

    public String getProvider() {
        return mProvider;
    }
}
