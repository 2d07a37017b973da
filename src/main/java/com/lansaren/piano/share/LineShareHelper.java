package com.lansaren.piano.share;

import android.content.Context;
import android.content.Intent;

import com.lansaren.piano.Log;

/**
 * Shares a link through the LINE app (jp.naver.line.android): a text intent sent to that app.
 */
public class LineShareHelper {
    private static Context sContext = null;
    private static LineShareHelper sInst = null;
    private static final String TAG = "LineShareHelper";

    public static LineShareHelper getInstance() {
        if (sInst == null) {
            sInst = new LineShareHelper();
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
    public void shareLinkLine(String urlstring) {
        if (!EyuShareHelper.getInstance().isAppInstalled("jp.naver.line.android")) {
            EyuShareHelper.getInstance().showNoAppToast();
            return;
        }
        Log.d(TAG, "--------------- shareLinkLine " + urlstring);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage("jp.naver.line.android");
        share.putExtra(Intent.EXTRA_TEXT, urlstring);
        sContext.startActivity(share);
        EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_LINE, "success");
    }

    /**
     * Nothing is routed here. The share result was already reported when the app started.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }
}
