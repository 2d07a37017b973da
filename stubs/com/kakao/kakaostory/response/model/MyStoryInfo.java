package com.kakao.kakaostory.response.model;

import com.kakao.kakaostory.request.PostRequest;

/**
 * Stand-in for the Kakao SDK's MyStoryInfo: one post of the user's story.
 */
public class MyStoryInfo {
    private final String mId;
    private final String mUrl;
    private final String mContent;
    private final PostRequest.StoryPermission mPermission;

    /**
     * Keeps only id, url, content and permission; the SDK's MyStoryInfo also holds media, counts
     * and creation time.
     */
    public MyStoryInfo(String id, String url, String content, PostRequest.StoryPermission permission) {
        mId = id;
        mUrl = url;
        mContent = content;
        mPermission = permission;
    }

    @Override
    public String toString() {
        return "MyStoryInfo{id=" + mId + ", url=" + mUrl + ", content=" + mContent + ", permission="
                + mPermission + "}";
    }
}
