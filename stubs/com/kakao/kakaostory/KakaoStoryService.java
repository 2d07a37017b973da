package com.kakao.kakaostory;

import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.request.PostRequest;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.util.KakaoParameterException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Kakao SDK's KakaoStoryService: the user's story is kept in memory. A link post
 * with a link is stored as a new MyStoryInfo and handed to onSuccess; no link throws
 * KakaoParameterException, as the SDK does.
 */
public class KakaoStoryService {
    private static final KakaoStoryService sInstance = new KakaoStoryService();
    private final List<MyStoryInfo> mStories = new ArrayList<>();

    public static KakaoStoryService getInstance() {
        return sInstance;
    }

    public void requestPostLink(StoryResponseCallback<MyStoryInfo> callback, String url, String content,
            PostRequest.StoryPermission permission, boolean sharable, Map<String, String> androidExecParam,
            Map<String, String> iosExecParam, Map<String, String> androidMarketParam,
            Map<String, String> iosMarketParam) throws KakaoParameterException {
        if (url == null || url.isEmpty()) {
            throw new KakaoParameterException("url is empty");
        }
        // Ignores sharable and the exec and market parameters and calls onSuccess at once on the
        // calling thread, so no failure callback is ever reached, where the SDK posts over the
        // network.
        MyStoryInfo story = new MyStoryInfo("story" + (mStories.size() + 1), url, content, permission);
        mStories.add(story);
        callback.onSuccess(story);
    }
}
