package com.kakao.auth;

/**
 * Stand-in for the Kakao SDK's entry point: it keeps the adapter that init is given.
 */
public class KakaoSDK {
    private static KakaoAdapter sAdapter;

    public static synchronized void init(KakaoAdapter adapter) {
        sAdapter = adapter;
    }

    public static KakaoAdapter getAdapter() {
        return sAdapter;
    }
}
