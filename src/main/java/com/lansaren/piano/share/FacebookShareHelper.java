package com.lansaren.piano.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lansaren.piano.Log;
import com.facebook.share.b;

import org.cocos2dx.cpp.AppActivity;

import unnamed.aot;
import unnamed.aov;
import unnamed.aox;
import unnamed.asy;
import unnamed.ats;
import unnamed.att;

public class FacebookShareHelper {

    private static Context sContext = null;
    private static FacebookShareHelper sInst = null;
    /**
     * One callback manager serves both dialogs, and onActivityResult is routed through it.
     */
    private static aot fbCallbackManager=null;
    private static att fbShareDialog=null;
    private static ats fbMsgDialog=null;
    private static final String TAG = "FacebookShareHelper";

    public static FacebookShareHelper getInstance() {
        if (sInst == null) {
            sInst = new FacebookShareHelper();
        }

        return sInst;
    }

    /**
     * The context must be an AppActivity, because initFacebookSkd casts it to one.
     */
    public void init(Context context) {
        sContext = context;
        getInstance().initFacebookSkd();
    }

    public void initFacebookSkd() {
        fbShareDialog = new att((AppActivity) sContext);
        fbCallbackManager = aot.a.create();
        // Every outcome hides the loading dialog and then reports it as a Facebook share.
        fbShareDialog.registerCallback(fbCallbackManager, new aov<b.a>() {
            @Override
            public void onSuccess(b.a result) {
                Log.d(TAG, "share to Facebook timeline success");
                EyuShareHelper.hideLoadingDialog();
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_FACEBOOK, "success");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "share to timeline cancel");
                EyuShareHelper.hideLoadingDialog();
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_FACEBOOK, "cancel");
            }

            @Override
            public void onError(aox error) {
                Log.d(TAG, "share to timeline error:" + error);
                EyuShareHelper.hideLoadingDialog();
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_FACEBOOK, "error");
            }
        });

        fbMsgDialog = new ats((Activity) sContext);
        // Same flow as the timeline share, but results are reported as Messenger.
        fbMsgDialog.registerCallback(fbCallbackManager, new aov<b.a>() {
            @Override
            public void onSuccess(b.a result) {
                Log.d(TAG, "share to messenger success");
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_MESSENGER, "success");
                EyuShareHelper.hideLoadingDialog();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "share to messenger cancel");
                EyuShareHelper.hideLoadingDialog();
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_MESSENGER, "cancel");
            }

            @Override
            public void onError(aox error) {
                Log.d(TAG, "share to messenger error:" + error);
                EyuShareHelper.hideLoadingDialog();
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_MESSENGER, "error");
            }
        });
    }

    public void shareLinkToTimeline(String urlstring) {
        Log.d(TAG, "--------------- shareLinkToTimeline");
        asy content = new asy.a()
                .setContentUrl(Uri.parse(urlstring))
                .build_2();

        // If the dialog cannot be shown, no loading dialog appears and "error" is reported at
        // once.
        if (att.canShow(asy.class)) {
            EyuShareHelper.showLoadingDialog();
            fbShareDialog.show(content);
        }
        else {
            Log.d(TAG, "can not show share dialog");
            EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_FACEBOOK, "error");
        }
    }

    public void shareLinkToMessenger(String urlstring) {
        // Without the Messenger app installed, the user only gets a toast and no callback fires.
        if (!EyuShareHelper.getInstance().isAppInstalled("com.facebook.orca")) {
            EyuShareHelper.getInstance().showNoAppToast();
            return;
        }

        Log.d(TAG, "--------------- shareLinkToMessenger");
        asy content = new asy.a()
                .setContentUrl(Uri.parse(urlstring))
                .build_2();

        if (att.canShow(asy.class)) {
            EyuShareHelper.showLoadingDialog();
            fbMsgDialog.show(content);
            EyuShareHelper.showLoadingDialog();
        }
        else {
            Log.d(TAG, "can not show share dialog");
            EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_MESSENGER, "error");
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // This needs init to have run first, since the callback manager is created there.
        return fbCallbackManager.onActivityResult( requestCode, resultCode, data);
    }
}
