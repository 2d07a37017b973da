package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's GetTokenResult: the user's ID token.
 */
public interface GetTokenResult {
    String getToken();
}
