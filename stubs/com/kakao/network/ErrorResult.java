package com.kakao.network;

/**
 * Stand-in for the Kakao SDK's ErrorResult: what a failed request hands its callback (the story
 * stand-in never fails a request that has a link).
 */
public class ErrorResult {
}
