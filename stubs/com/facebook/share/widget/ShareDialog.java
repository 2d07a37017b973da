package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's ShareDialog. Its share screen is the Facebook app's
 * (com.facebook.katana): show starts an ACTION_SEND text intent with the link in EXTRA_TEXT to that
 * package with startActivityForResult (request code 64207); canShow tells whether that app is
 * installed. The result comes back through the CallbackManager it was registered on: an "error"
 * extra gives onError, RESULT_OK onSuccess (Sharer.Result with the "postId" extra), anything else
 * onCancel.
 */
public class ShareDialog {
    private static final String EXTRA_POST_ID = "postId";
    private static final String EXTRA_ERROR = "error";
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static Context sContext;

    private final Activity mActivity;
    private final int mRequestCode;
    private final String mPackage;

    public ShareDialog(Activity activity) {
        this(activity, 64207, FACEBOOK_PACKAGE);
    }

    ShareDialog(Activity activity, int requestCode, String packageName) {
        mActivity = activity;
        mRequestCode = requestCode;
        mPackage = packageName;
        sContext = activity.getApplicationContext();
    }

    /**
     * In this stub the result is false whenever the Facebook app is missing, and sContext is set
     * only by the constructor, so a ShareDialog must exist first; the Facebook SDK's static
     * canShow needs no instance and allows link sharing through its web dialog.
     */
    public static boolean canShow(Class<?> contentType) {
        try {
            return contentType == ShareLinkContent.class
                    && sContext.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(mRequestCode, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(mPackage);
        intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        mActivity.startActivityForResult(intent, mRequestCode);
    }
}
