package com.lansaren.piano.login;

import com.kakao.auth.KakaoAdapter;

/**
 * Sign-in with Kakao.
 */
public class KakaoSdkManager {

    /**
     * The adapter that KakaoSDK.init is given.
     */
    public static class KakaoSDKAdapter extends KakaoAdapter {
    }
}
