/*
 * Starts LINE's login screen from the Cocos2dx activity, using the channel id from resources, and
 * turns its result into the shared login flow. login keeps the Lua callback, and onActivityResult
 * ends in loginSuccess or loginError. One instance is kept for the app.
 */
package com.lansaren.piano.login;

import android.app.Activity;
import android.content.Intent;

import com.lansaren.piano.Log;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.redgame.piano.gogo.R;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Sign-in with LINE, without Firebase: LINE's login screen gives the user's profile, kept under
 * LINE's own keys.
 */
public class LineSdkManager extends SdkBaseManager {
    /**
     * Marks this provider's result; onActivityResult ignores any other request code.
     */
    private static final int REQUEST_CODE = 0x11e;
    private static LineSdkManager sInstance = null;

    public LineSdkManager() {
        TAG = "LineSdkManager";
        USER_DATA_UID = "USER_DATA_LINE_UID";
        USER_DATA_NICKNAME = "USER_DATA_LINE_NICKNAME";
        USER_DATA_AVATAR = "USER_DATA_LINE_AVATAR";
        USER_DATA_GENDER = "USER_DATA_LINE_GENDER";
    }

    public static LineSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new LineSdkManager();
        }
        return sInstance;
    }

    @Override
    public void login(final int callback) {
        Log.d(TAG, "login");
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept before the screen starts, so the callback is in place when the result
                // arrives.
                keepLoginCallback(callback);
                Activity activity = Cocos2dxHelper.getActivity();
                activity.startActivityForResult(LineLoginApi.getLoginIntent(activity,
                        activity.getString(R.string.line_channel_id)), REQUEST_CODE);
            }
        });
    }

    @Override
    public void logout() {
        LineLoginApi.logout();
        // Only the flag is cleared; no Lua callback follows a logout.
        sIsLogin = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        // Any code but SUCCESS, such as a cancel, is a login error, and the code itself is only
        // logged.
        if (result.getResponseCode() != LineApiResponseCode.SUCCESS) {
            Log.e(TAG, "LINE login " + result.getResponseCode());
            loginError();
            return;
        }
        LineProfile profile = result.getLineProfile();
        // A profile without a picture gives a null avatar rather than the text "null".
        loginSuccess(profile.getUserId(), profile.getDisplayName(),
                profile.getPictureUrl() == null ? null : profile.getPictureUrl().toString(), LoginManager.LOGIN_TYPE_LINE);
    }
}
