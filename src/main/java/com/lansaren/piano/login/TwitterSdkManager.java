/*
 * Signs the player in with Twitter and then into Firebase, reporting the outcome to a Lua callback
 * held by the base manager. login runs on the UI thread, replaces any stored Lua callback and
 * starts Twitter authorization. The hosting activity must pass its results through
 * onActivityResult so the authorization callback fires. On Twitter success, handleSession turns
 * the session token and secret into a Firebase credential and either links it to the signed-in
 * Firebase user or signs in with it. initSdk must run before login, and logout clears the Twitter
 * session, the Firebase user and the web view cookies.
 */
package com.lansaren.piano.login;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lansaren.piano.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterSdkManager extends SdkBaseManager {

    /**
     * One shared instance, created on the first getInstance call and returned by every later call.
     */
    private static TwitterSdkManager sInstance = null;
    /**
     * Static so onActivityResult reaches the client made by the latest login; it stays null until
     * the first login, and activity results are ignored until then.
     */
    private static TwitterAuthClient sTwitterAuthClient;

    /**
     * Points the base manager's profile storage keys at Twitter-specific names.
     */
    public TwitterSdkManager() {
        TAG = "TwitterSdkManager";
        USER_DATA_UID = "USER_DATA_TWITTER_UID";
        USER_DATA_NICKNAME = "USER_DATA_TWITTER_NICKNAME";
        USER_DATA_AVATAR = "USER_DATA_TWITTER_AVATAR";
        USER_DATA_GENDER = "USER_DATA_TWITTER_GENDER";
        Log.d(TAG, "TwitterSdkManager");
    }

    public static TwitterSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new TwitterSdkManager();
        }
        return sInstance;
    }

    @Override
    public void setUserData(FirebaseUser user) {
        if (user == null) {
            return;
        }
        for (UserInfo profile : user.getProviderData()) {
            if (profile.getProviderId().equals(TwitterAuthProvider.PROVIDER_ID)) {
                setUid(profile.getUid());
                setNickname(profile.getDisplayName());
                if (null != profile.getPhotoUrl()) {
                    setAvatar(profile.getPhotoUrl().toString());
                }
            }
        }
    }

    @Override
    public void initSdk(Activity pActivity) {
        this.mActivity = pActivity;

        // The SDK is first initialized from the activity, then again with the config built below,
        // which carries the auth keys and debug logging.
        Twitter.initialize(this.mActivity);
        // Set up Twitter Config
        TwitterConfig lTwitterConfig = new TwitterConfig
                .Builder(pActivity)
                .logger(new DefaultLogger(android.util.Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(
                        "CONSUMER_KEY"
                        , "CONSUMER_SECRET"))
                .debug(true)
                .build();
        Twitter.initialize(lTwitterConfig);
    }

    /**
     * A failed sign-in, including a Firebase step after Twitter's own success, leaves the manager
     * logged out.
     */
    @Override
    public void loginError() {
        sIsLogin = false;
        super.loginError();
    }

    @Override
    public void login(final int pLoginCallback) {
        Log.d(TAG, "login");
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                // Frees the Lua function of an earlier login so only the newest caller's callback
                // is held; 0 means none is stored.
                if (sLoginCallback != 0) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(sLoginCallback);
                }

                sLoginCallback = pLoginCallback;

                // A new client for each login; the static field keeps it so activity results go to
                // this attempt.
                sTwitterAuthClient = new TwitterAuthClient();
                sTwitterAuthClient.authorize(Cocos2dxHelper.getActivity(), new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        // Marked logged in as soon as Twitter succeeds; if the Firebase step fails
                        // later, loginError resets this.
                        sIsLogin = true;
                        // Signed in to Twitter
                        android.util.Log.d(TAG, "Twitter Login Success");
                        Cocos2dxHelper.setStringForKey(LoginManager.USER_DATA_LOGIN_TYPE, "TWITTER");
                        handleSession(result.data);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        // Login with Twitter failed
                        android.util.Log.e(TAG, "loginTwitter Failure ", exception);
                        loginError();
                    }
                });
            }
        };
        Cocos2dxHelper.runOnUiThread(lRunnable);
    }

    @Override
    public void logout() {
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                // The Twitter core is touched only after initSdk has stored an activity.
                if (null != mActivity) {
                    TwitterCore.getInstance().getSessionManager().clearActiveSession();
                }

                FirebaseAuth.getInstance().signOut();

                // Removing all web view cookies keeps a later web-based authorization from reusing
                // a saved sign-in.
                CookieSyncManager.createInstance(Cocos2dxHelper.getActivity());
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookie();
                sIsLogin = false;
            }
        };
        Cocos2dxHelper.runOnUiThread(lRunnable);
    }

    /**
     * Builds a Firebase credential from the session's token and secret, then picks a route by
     * whether a Firebase user is already signed in. Each route ends in loginSuccess, loginError or
     * signInGame.
     */
    private void handleSession(TwitterSession session) {
        android.util.Log.d(TAG, "handleSession:" + session);

        final AuthCredential credential = TwitterAuthProvider.getCredential(
                session.getAuthToken().token,
                session.getAuthToken().secret);

        final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With a Firebase user present, the Twitter account is linked to it; with none, signInGame
        // takes the credential.
        if (currentUser != null) {
            try {
                Activity lActivity = Cocos2dxHelper.getActivity();

                if (null == lActivity) {
                    android.util.Log.e(TAG, "activity is null");
                    loginError();
                    return;
                }

                currentUser.linkWithCredential(credential).addOnCompleteListener(lActivity,
                    new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            // A failed link does not end the login; the same credential goes to
                            // signInGame instead.
                            if (!task.isSuccessful()) {
                                signInGame(credential);
                            } else {
                                android.util.Log.d(TAG, "link successful");
                                loginSuccess();

                                // Profile data is read after linking, so the Twitter entry is now
                                // in the provider data.
                                FirebaseUser newUser = FirebaseAuth.getInstance().getCurrentUser();
                                setUserData(newUser);
                            }
                        }
                });
            } catch (Exception e) {
                // A synchronous exception from linking falls back to a direct sign-in, whose
                // outcome goes straight to loginSuccess or loginError.
                android.util.Log.e(TAG, "linkWithCredential error "+ e);
                FirebaseAuth.getInstance().signInWithCredential(credential)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    loginSuccess();
                                } else {
                                    loginError();
                                }
                            }
                        });
            }
        } else {
            signInGame(credential);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(null != sTwitterAuthClient) {
            sTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
