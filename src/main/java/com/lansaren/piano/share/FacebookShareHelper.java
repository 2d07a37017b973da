/*
 * Shares links through the Facebook SDK's share dialog and message dialog, both registered on one
 * CallbackManager. init stores the context, which is cast to AppActivity and Activity when the
 * dialogs are built, then creates both dialogs. shareLinkToTimeline and shareLinkToMessenger show
 * a dialog with the URL and a loading overlay. The SDK's answer arrives through onActivityResult,
 * which EyuShareHelper forwards here when the last share type was Facebook or messenger. The
 * registered callbacks then hide the overlay and report "success", "cancel" or "error" under the
 * matching type.
 */
package com.lansaren.piano.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lansaren.piano.Log;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.cpp.AppActivity;

public class FacebookShareHelper {

    private static Context sContext = null;
    private static FacebookShareHelper sInst = null;
    /**
     * Shared by both dialogs, so one onActivityResult call reaches the callback of whichever
     * dialog was shown.
     */
    private static CallbackManager fbCallbackManager=null;
    private static ShareDialog fbShareDialog=null;
    private static MessageDialog fbMsgDialog=null;
    private static final String TAG = "FacebookShareHelper";

    public static FacebookShareHelper getInstance() {
        if (sInst == null) {
            sInst = new FacebookShareHelper();
        }

        return sInst;
    }

    public void init(Context context) {
        sContext = context;
        getInstance().initFacebookSkd();
    }

    public void initFacebookSkd() {
        // Throws a ClassCastException if the context given to init is not an AppActivity.
        fbShareDialog = new ShareDialog((AppActivity) sContext);
        fbCallbackManager = CallbackManager.Factory.create();
        fbShareDialog.registerCallback(fbCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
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
            public void onError(FacebookException error) {
                Log.d(TAG, "share to timeline error:" + error);
                EyuShareHelper.hideLoadingDialog();
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_FACEBOOK, "error");
            }
        });

        fbMsgDialog = new MessageDialog((Activity) sContext);
        fbMsgDialog.registerCallback(fbCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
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
            public void onError(FacebookException error) {
                Log.d(TAG, "share to messenger error:" + error);
                EyuShareHelper.hideLoadingDialog();
                EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_MESSENGER, "error");
            }
        });
    }

    public void shareLinkToTimeline(String urlstring) {
        Log.d(TAG, "--------------- shareLinkToTimeline");
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(urlstring))
                .build();

        // When the dialog can't be shown, "error" is reported at once and no overlay appears.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            EyuShareHelper.showLoadingDialog();
            fbShareDialog.show(content);
        }
        else {
            Log.d(TAG, "can not show share dialog");
            EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_FACEBOOK, "error");
        }
    }

    public void shareLinkToMessenger(String urlstring) {
        // A missing app gets only a toast, with no listener callback.
        if (!EyuShareHelper.getInstance().isAppInstalled("com.facebook.orca")) {
            EyuShareHelper.getInstance().showNoAppToast();
            return;
        }

        Log.d(TAG, "--------------- shareLinkToMessenger");
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(urlstring))
                .build();

        if (ShareDialog.canShow(ShareLinkContent.class)) {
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
        // Only valid after init, because fbCallbackManager stays null until initFacebookSkd runs.
        return fbCallbackManager.onActivityResult( requestCode, resultCode, data);
    }
}
