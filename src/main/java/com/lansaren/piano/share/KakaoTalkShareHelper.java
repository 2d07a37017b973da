package com.lansaren.piano.share;

import android.content.Context;
import android.content.Intent;

import com.lansaren.piano.Log;

/**
 * Shares a link through the KakaoTalk app (com.kakao.talk): a text intent sent to that app.
 */
public class KakaoTalkShareHelper {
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

    /**
     * Without the app, the user only gets a toast. Otherwise "success" is reported as soon as the
     * app is started.
     */
    public void shareLinkToTalk(String urlstring) {
        if (!EyuShareHelper.getInstance().isAppInstalled("com.kakao.talk")) {
            EyuShareHelper.getInstance().showNoAppToast();
            return;
        }
        Log.d(TAG, "--------------- shareLinkToTalk " + urlstring);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage("com.kakao.talk");
        share.putExtra(Intent.EXTRA_TEXT, urlstring);
        sContext.startActivity(share);
        EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_KAKAO_TALK, "success");
    }
}
