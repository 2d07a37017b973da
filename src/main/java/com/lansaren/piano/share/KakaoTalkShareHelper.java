/*
 * Holds a context given by init and passes each link to EyuShareHelper as text for one app, tagged
 * with the KakaoTalk share type.
 */
package com.lansaren.piano.share;

import android.content.Context;

import com.lansaren.piano.Log;

/**
 * Shares a link through the KakaoTalk app (com.kakao.talk): a text intent sent to that app.
 */
public class KakaoTalkShareHelper {
    /**
     * Static and set only by init, so init must run before any share.
     */
    private static Context sContext = null;
    private static KakaoTalkShareHelper sInst = null;
    private static final String TAG = "KakaoTalkShareHelper";

    public static KakaoTalkShareHelper getInstance() {
        if (sInst == null) {
            sInst = new KakaoTalkShareHelper();
        }

        return sInst;
    }

    public void init(Context context) {
        sContext = context;
    }

    public void shareLinkToTalk(String urlstring) {
        Log.d(TAG, "--------------- shareLinkToTalk " + urlstring);
        EyuShareHelper.getInstance().shareTextToApp(sContext, "com.kakao.talk", urlstring, EyuShareHelper.SHARE_TYPE_KAKAO_TALK);
    }
}
