package com.kakao.util;

/**
 * Stand-in for the Kakao SDK's KakaoParameterException: a request was given an invalid parameter.
 */
public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
