package com.kakao.auth;

/**
 * Stand-in for the Kakao SDK's KakaoAdapter: what the app hands to KakaoSDK.init.
 */
public abstract class KakaoAdapter {
}
