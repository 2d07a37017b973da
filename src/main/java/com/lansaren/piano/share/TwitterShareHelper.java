package com.lansaren.piano.share;

import android.content.Context;
import android.content.Intent;

import com.lansaren.piano.Log;

/**
 * Shares a link through the Twitter app (com.twitter.android): a text intent sent to that app.
 */
public class TwitterShareHelper {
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

    /**
     * Without the app, the user only gets a toast. Otherwise "success" is reported as soon as the
     * app is started.
     */
    public void shareLinkToTimeline(String urlstring) {
        if (!EyuShareHelper.getInstance().isAppInstalled("com.twitter.android")) {
            EyuShareHelper.getInstance().showNoAppToast();
            return;
        }
        Log.d(TAG, "--------------- shareLinkToTimeline " + urlstring);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage("com.twitter.android");
        share.putExtra(Intent.EXTRA_TEXT, urlstring);
        sContext.startActivity(share);
        EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_TWITTER, "success");
    }

    /**
     * Nothing is routed here. The share result was already reported when the app started.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }
}
