package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Kakao SDK's Session (KakaoSDK.init must have run). open starts KakaoTalk's
 * login screen (ACTION_LOGIN) for a result (REQUEST_CODE); handleActivityResult reads it:
 * RESULT_OK with "access_token" and the user's "id", "nickname" and "profile_image" opens the
 * session for that user; a cancel or an "error" leaves it closed. close ends the session.
 */
public class Session {
    public static final int REQUEST_CODE = 0x4b4b;
    public static final String ACTION_LOGIN = "com.kakao.talk.LOGIN";
    private static final Session sCurrent = new Session();

    private String mAccessToken;
    private String mUserId;
    private String mNickname;
    private String mProfileImage;

    public static Session getCurrentSession() {
        if (KakaoSDK.getAdapter() == null) {
            throw new IllegalStateException("KakaoSDK is not initialized");
        }
        return sCurrent;
    }

    public void open(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /** Returns false for a result that is not the login screen's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        close();
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
            mAccessToken = data.getStringExtra("access_token");
            mUserId = data.getStringExtra("id");
            mNickname = data.getStringExtra("nickname");
            mProfileImage = data.getStringExtra("profile_image");
        }
        return true;
    }

    public boolean isOpened() {
        return mAccessToken != null;
    }

    public void close() {
        mAccessToken = mUserId = mNickname = mProfileImage = null;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getProfileImagePath() {
        return mProfileImage;
    }
}
