/*
 * Drives Kakao sign-in through the SDK's current Session. login opens the session from the
 * Cocos2dx activity, and onActivityResult lets the session read the result before ending in
 * loginSuccess or loginError. One instance is kept for the app.
 */
package com.lansaren.piano.login;

import android.content.Intent;

import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.lansaren.piano.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Sign-in with Kakao, without Firebase: the Kakao session gives the user's profile, kept under
 * Kakao's own keys.
 */
public class KakaoSdkManager extends SdkBaseManager {
    private static KakaoSdkManager sInstance = null;

    /**
     * The adapter that KakaoSDK.init is given.
     */
    public static class KakaoSDKAdapter extends KakaoAdapter {
    }

    public KakaoSdkManager() {
        TAG = "KakaoSdkManager";
        USER_DATA_UID = "USER_DATA_KAKAO_UID";
        USER_DATA_NICKNAME = "USER_DATA_KAKAO_NICKNAME";
        USER_DATA_AVATAR = "USER_DATA_KAKAO_AVATAR";
        USER_DATA_GENDER = "USER_DATA_KAKAO_GENDER";
        // init runs only while the SDK has no adapter, so creating a second manager leaves the
        // first adapter in place.
        if (KakaoSDK.getAdapter() == null) {
            KakaoSDK.init(new KakaoSDKAdapter());
        }
    }

    public static KakaoSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new KakaoSdkManager();
        }
        return sInstance;
    }

    @Override
    public void login(final int callback) {
        Log.d(TAG, "login");
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept before the session opens, so it is in place when the result comes back.
                keepLoginCallback(callback);
                Session.getCurrentSession().open(Cocos2dxHelper.getActivity());
            }
        });
    }

    @Override
    public void logout() {
        Session.getCurrentSession().close();
        // Closing the session makes no Lua callback; only the flag is cleared.
        sIsLogin = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getCurrentSession();
        // A result that the session does not claim belongs to some other request and is left
        // alone.
        if (!session.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (!session.isOpened()) {
            Log.e(TAG, "Kakao login failed or cancelled");
            loginError();
            return;
        }
        loginSuccess(session.getUserId(), session.getNickname(), session.getProfileImagePath(),
                LoginManager.LOGIN_TYPE_KAKAO);
    }
}
