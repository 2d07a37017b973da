/*
 * Runs Instagram's authorize screen through the Cocos2dx activity and turns its result into the
 * shared login flow of SdkBaseManager. login keeps the Lua callback and starts the screen, and
 * onActivityResult ends in loginSuccess or loginError. One instance is kept for the app.
 */
package com.lansaren.piano.login;

import android.app.Activity;
import android.content.Intent;

import com.instagram.auth.InstagramAuth;
import com.lansaren.piano.Log;
import com.redgame.piano.gogo.R;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Sign-in with Instagram, without Firebase: Instagram's authorize screen gives the user's
 * profile, kept under Instagram's own keys.
 */
public class InstagramSdkManager extends SdkBaseManager {
    /**
     * Marks this provider's result; onActivityResult ignores results with any other code.
     */
    private static final int REQUEST_CODE = 0x1a;
    private static InstagramSdkManager sInstance = null;

    public InstagramSdkManager() {
        TAG = "InstagramSdkManager";
        USER_DATA_UID = "USER_DATA_INSTAGRAM_UID";
        USER_DATA_NICKNAME = "USER_DATA_INSTAGRAM_NICKNAME";
        USER_DATA_AVATAR = "USER_DATA_INSTAGRAM_AVATAR";
        USER_DATA_GENDER = "USER_DATA_INSTAGRAM_GENDER";
    }

    public static InstagramSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new InstagramSdkManager();
        }
        return sInstance;
    }

    @Override
    public void login(final int callback) {
        Log.d(TAG, "login");
        // The work is posted to the UI thread, where the activity is started and where its result
        // later arrives.
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept before the screen starts, so the callback is already in place when the
                // result arrives.
                keepLoginCallback(callback);
                Activity activity = Cocos2dxHelper.getActivity();
                activity.startActivityForResult(InstagramAuth.getLoginIntent(activity,
                        activity.getString(R.string.instagram_client_id)), REQUEST_CODE);
            }
        });
    }

    @Override
    public void logout() {
        InstagramAuth.logout();
        // Only the local flag is cleared; no Lua callback is made.
        sIsLogin = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        InstagramAuth.User user = InstagramAuth.getUser(resultCode, data);
        // getUser gives null for a cancelled or failed sign-in, and both cases end in loginError.
        if (user == null) {
            Log.e(TAG, "Instagram login failed or cancelled");
            loginError();
            return;
        }
        loginSuccess(user.id, user.username, user.profilePicture, LoginManager.LOGIN_TYPE_INSTAGRAM);
    }
}
