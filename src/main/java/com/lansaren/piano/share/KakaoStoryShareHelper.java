/*
 * Posts a link to a Kakao story through KakaoStoryService and reports the result to EyuShareHelper
 * under the Kakao story type. init stores the context and sets up the Kakao SDK only if no adapter
 * is set yet. shareLinkToStory posts the URL with empty text and public permission, and the
 * response arrives through an asynchronous callback.
 */
package com.lansaren.piano.share;

import android.content.Context;

import com.lansaren.piano.Log;
import com.lansaren.piano.login.KakaoSdkManager;
import com.kakao.auth.KakaoSDK;
import com.kakao.kakaostory.KakaoStoryService;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.request.PostRequest;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.kakao.util.KakaoParameterException;
import com.kakao.util.helper.log.Logger;
import com.redgame.piano.gogo.R;

import java.util.HashMap;

import org.cocos2dx.cpp.EyuApplication;

public class KakaoStoryShareHelper {
    private static Context sContext = null;
    private static KakaoStoryShareHelper sInst = null;
    private static final String TAG = "KakaoShareHelper";

    public static KakaoStoryShareHelper getInstance() {
        if (sInst == null) {
            sInst = new KakaoStoryShareHelper();
        }

        return sInst;
    }

    public void init(Context context) {
        sContext = context;
        getInstance().initKakaoSdk();
    }

    public void initKakaoSdk() {
        // Skips setup when an adapter already exists, for example one set by other code that uses
        // the KakaoSdkManager adapter.
        if( null == KakaoSDK.getAdapter() ) {
            KakaoSDK.init(new KakaoSdkManager.KakaoSDKAdapter());
        }
    }

    public void shareLinkToStory(String url) {
        Log.d(TAG, "--------------- shareLinkToKakaoStory");
        getInstance().requestKakaoStoryPostLink(url, "");
    }

    private void requestKakaoStoryPostLink(final String url, String text) {
        // A KakaoParameterException lands in the catch. It is logged and nothing is reported to
        // the listener, so the game gets no result for that share.
        try {
            EyuApplication.getContext().getString(R.string.dynamic_link);
            HashMap<String, String> urlIos = new HashMap<String, String>() {};

            // Success reaches the listener as "success"; failure, a closed session and missing
            // accounts reach it as "error".
            KakaoStoryService.getInstance().requestPostLink(new StoryResponseCallback<MyStoryInfo>() {
                @Override
                public void onSuccess(MyStoryInfo myStoryInfo) {
                    // Post Link success
                    Log.d(TAG, "onSuccess " + myStoryInfo.toString());
                    EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_KAKAO_STORY, "success");
                }

                @Override
                public void onFailure(ErrorResult errorResult) {
                    Log.d(TAG, "onFailure " + errorResult.toString());
                    EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_KAKAO_STORY, "error");
                }

                @Override
                public void onSessionClosed(ErrorResult errorResult) {
                    Log.d(TAG, "onSessionClosed ");
                    EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_KAKAO_STORY, "error");
                }

                @Override
                public void onNotSignedUp() {
                    Log.d(TAG, "onNotSignedUp ");
                    EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_KAKAO_STORY, "error");
                }

                @Override
                public void onNotKakaoStoryUser() {
                    Log.d(TAG, "onNotKakaoStoryUser ");
                    EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_KAKAO_STORY, "error");
                }

            }, url, text, PostRequest.StoryPermission.PUBLIC, true, new HashMap<String, String>(){}, urlIos, new HashMap<String, String>(){}, urlIos);
        } catch (KakaoParameterException e) {
            Logger.e(e);
        }
    }
}
