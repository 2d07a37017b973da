package com.kakao.kakaostory.request;

/**
 * Stand-in for the Kakao SDK's PostRequest: only its StoryPermission (who sees a post).
 */
public class PostRequest {
    public enum StoryPermission {
        PUBLIC
    }
}
