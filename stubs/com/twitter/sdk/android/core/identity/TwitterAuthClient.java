package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.TwitterAuthProvider;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's TwitterAuthClient. authorize starts Twitter's authorize screen
 * (ACTION_AUTHORIZE, extra "consumer_key") for a result with the auth config's request code;
 * onActivityResult hands it to the callback: RESULT_OK with "tk" (token), "ts" (secret), "user_id",
 * "screen_name" and the profile's "name" and "picture": a session that TwitterCore keeps active,
 * and success; anything else: failure. Firebase's stand-in is told what the token stands for.
 */
public class TwitterAuthClient {
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    private Callback<TwitterSession> mCallback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        if (authConfig == null) {
            callback.failure(new TwitterException("Twitter is not initialized with an auth config"));
            return;
        }
        mCallback = callback;
        Intent intent = new Intent(ACTION_AUTHORIZE).putExtra("consumer_key", authConfig.getConsumerKey());
        activity.startActivityForResult(intent, TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no authorize pending is dropped silently, where Twitter Kit logs it as an
        // error.
        if (requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE || mCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = mCallback;
        mCallback = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("tk") == null) {
            callback.failure(new TwitterException("Authorize failed."));
            return;
        }
        String token = data.getStringExtra("tk");
        String userId = data.getStringExtra("user_id");
        TwitterSession session = new TwitterSession(
                new TwitterSession.AuthToken(token, data.getStringExtra("ts")), userId,
                data.getStringExtra("screen_name"));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        FirebaseAuth.putProviderAccount(TwitterAuthProvider.PROVIDER_ID, token, userId,
                data.getStringExtra("name"), data.getStringExtra("picture"));
        callback.success(new Result<>(session));
    }
}
