package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

/**
 * Stand-in for the Facebook SDK's LoginManager.
 * logInWithReadPermissions starts the login screen for a result (REQUEST_CODE): the Facebook
 * app's (ACTION_APP_LOGIN) when the login behaviour's field e allows it, else the web one
 * (ACTION_WEB_LOGIN), with the permissions asked in the extra "permissions" and the audience in
 * "default_audience". The callback manager given to registerCallback hands the result back:
 * RESULT_OK with "access_token", "granted_permissions" (string array) and the user's "id",
 * "name", "picture", "gender": that token becomes current and onSuccess; RESULT_OK with "error":
 * onError with FacebookAuthorizationException; otherwise onCancel. Firebase's stand-in is told
 * what the token stands for.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_APP_LOGIN = "com.facebook.katana.LOGIN";
    public static final String ACTION_WEB_LOGIN = "com.facebook.login.WEB_LOGIN";

    private static LoginManager sInstance;
    private DefaultAudience mAudience = DefaultAudience.FRIENDS;
    private LoginBehavior mBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public LoginManager setDefaultAudience(DefaultAudience audience) {
        mAudience = audience;
        return this;
    }

    public LoginManager setLoginBehavior(LoginBehavior behavior) {
        mBehavior = behavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error")) {
                callback.onError(new FacebookAuthorizationException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                JSONObject user = new JSONObject();
                try {
                    for (String key : new String[]{"id", "name", "picture", "gender"}) {
                        user.put(key, data.getStringExtra(key));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                String token = data.getStringExtra("access_token");
                String[] granted = data.getStringArrayExtra("granted_permissions");
                AccessToken accessToken = new AccessToken(token,
                        new HashSet<>(Arrays.asList(granted == null ? new String[0] : granted)), user);
                AccessToken.setCurrentAccessToken(accessToken);
                // Hands the token to the FirebaseAuth stub so that a credential built from it is
                // accepted; the Facebook SDK's LoginManager makes no such call.
                FirebaseAuth.putProviderAccount(FacebookAuthProvider.PROVIDER_ID, token,
                        data.getStringExtra("id"), data.getStringExtra("name"), data.getStringExtra("picture"));
                callback.onSuccess(new LoginResult(accessToken));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // This stub starts an intent by action, unlike the Facebook SDK, which starts its own
        // FacebookActivity that then uses the Facebook app or a browser.
        Intent intent = new Intent(mBehavior.e ? ACTION_APP_LOGIN : ACTION_WEB_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        intent.putExtra("default_audience", mAudience.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // This stub clears only the current token, unlike the Facebook SDK's logOut, which also
        // clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
