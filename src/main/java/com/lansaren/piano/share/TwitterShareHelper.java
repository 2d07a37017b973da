/*
 * Keeps a context from init and hands each link, as plain text, to EyuShareHelper for the Twitter
 * app under the Twitter share type. Results need no handling here.
 */
package com.lansaren.piano.share;

import android.content.Context;
import android.content.Intent;

import com.lansaren.piano.Log;

/**
 * Shares a link through the Twitter app (com.twitter.android): a text intent sent to that app.
 */
public class TwitterShareHelper {
    /**
     * Static and set only by init, which must run before shareLinkToTimeline.
     */
    private static Context sContext = null;
    private static TwitterShareHelper sInst = null;
    private static final String TAG = "TwitterShareHelper";

    public static TwitterShareHelper getInstance() {
        if (sInst == null) {
            sInst = new TwitterShareHelper();
        }

        return sInst;
    }

    public void init(Context context) {
        sContext = context;
    }

    public void shareLinkToTimeline(String urlstring) {
        Log.d(TAG, "--------------- shareLinkToTimeline " + urlstring);
        EyuShareHelper.getInstance().shareTextToApp(sContext, "com.twitter.android", urlstring, EyuShareHelper.SHARE_TYPE_TWITTER);
    }

    /**
     * Nothing is routed here. The share result was already reported when the app started.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for any request code and does nothing else.
        return true;
    }
}
