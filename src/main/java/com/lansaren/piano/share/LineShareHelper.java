/*
 * Keeps a context from init and hands each link, as plain text, to EyuShareHelper for the LINE app
 * under the LINE share type. Results need no handling here.
 */
package com.lansaren.piano.share;

import android.content.Context;
import android.content.Intent;

import com.lansaren.piano.Log;

/**
 * Shares a link through the LINE app (jp.naver.line.android): a text intent sent to that app.
 */
public class LineShareHelper {
    /**
     * Static and set only by init, which must run before shareLinkLine.
     */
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

    public void shareLinkLine(String urlstring) {
        Log.d(TAG, "--------------- shareLinkLine " + urlstring);
        EyuShareHelper.getInstance().shareTextToApp(sContext, "jp.naver.line.android", urlstring, EyuShareHelper.SHARE_TYPE_LINE);
    }

    /**
     * Nothing is routed here. The share result was already reported when the app started.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for any request code, with no other effect.
        return true;
    }
}
