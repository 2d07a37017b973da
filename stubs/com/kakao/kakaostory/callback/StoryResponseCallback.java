package com.kakao.kakaostory.callback;

import com.kakao.network.ErrorResult;

/**
 * Stand-in for the Kakao SDK's StoryResponseCallback: the outcomes of a story request.
 */
public abstract class StoryResponseCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public abstract void onNotKakaoStoryUser();
}
