package com.instagram.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Instagram's sign-in (its OAuth authorize screen). getLoginIntent is that screen
 * (ACTION_AUTHORIZE, extra "client_id"), started by the app for a result; getUser reads the
 * result: RESULT_OK with "access_token" and the user's "id", "username" and "profile_picture"
 * keeps the token as the session and gives the user; anything else (cancel, "error") gives null.
 * logout ends the session.
 */
public class InstagramAuth {
    public static final String ACTION_AUTHORIZE = "com.instagram.android.AUTHORIZE";
    private static String sAccessToken;

    public static class User {
        public final String id;
        public final String username;
        public final String profilePicture;

        User(String id, String username, String profilePicture) {
            this.id = id;
            this.username = username;
            this.profilePicture = profilePicture;
        }
    }

    public static Intent getLoginIntent(Context context, String clientId) {
        return new Intent(ACTION_AUTHORIZE).putExtra("client_id", clientId);
    }

    public static User getUser(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
            return null;
        }
        sAccessToken = data.getStringExtra("access_token");
        return new User(data.getStringExtra("id"), data.getStringExtra("username"),
                data.getStringExtra("profile_picture"));
    }

    public static void logout() {
        sAccessToken = null;
    }
}
