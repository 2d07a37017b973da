/*
 * Routes the game's share requests to per-platform helpers and sends every result back to one
 * listener. A singleton, created on first use, holds the listener and a main-thread Handler; the
 * activity, the last share type and the loading dialog are static. init must run with the activity
 * before any share, because the helpers and isAppInstalled use it. Each share entry point records
 * the share type before dispatching, so onActivityResult can forward a result to the helper of the
 * last requested share, and WeChat code can read it through getShareType. The platform helpers
 * report through getInstance().onCallback, which passes the result on to the listener.
 */
package com.lansaren.piano.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansaren.piano.LoadingDialog;
import com.lansaren.piano.Log;
import com.redgame.piano.gogo.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.List;

public class EyuShareHelper implements PreferenceManager.OnActivityResultListener,EyuShareListener {

    public static final int SHARE_TYPE_FACEBOOK = 1;
    public static final int SHARE_TYPE_TWITTER = 2;
    public static final int SHARE_TYPE_LINE = 3;
    public static final int SHARE_TYPE_INSTAGRAM = 4;
    public static final int SHARE_TYPE_KAKAO_TALK = 5;
    public static final int SHARE_TYPE_KAKAO_STORY = 6;
    public static final int SHARE_TYPE_MESSENGER = 7;
    public static final int SHARE_TYPE_WECHAT = 8;
    public static final int SHARE_TYPE_WECHAT_TIMELINE = 9;

    private static EyuShareHelper sInst = null;
    private static final String TAG = "EyuShareHelper";
    /**
     * 0 until the first share. Every share entry point sets it before dispatching.
     */
    private static int sShareType = 0;

    private EyuShareListener mListener = null;
    private static LoadingDialog sLoadingDialog = null;
    /**
     * Bound to the main looper in getInstance, so toasts and dialogs posted through it run on the
     * UI thread whichever thread calls.
     */
    private Handler mHandler = null;
    private static Activity mActivity = null;

    public static EyuShareHelper getInstance() {
        if (sInst == null) {
            sInst = new EyuShareHelper();
            sInst.mHandler = new Handler(Looper.getMainLooper());
        }

        return sInst;
    }

    /**
     * Stores the listener and activity, then passes the same activity to each platform helper's
     * init. The Facebook helper casts it to AppActivity, so it must be that activity.
     */
    public void init(Activity activity, EyuShareListener listener) {
        mListener = listener;
        mActivity = activity;

        FacebookShareHelper.getInstance().init(activity);
        TwitterShareHelper.getInstance().init(activity);
        InstagramShareHelper.getInstance().init(activity);
        LineShareHelper.getInstance().init(activity);
        KakaoTalkShareHelper.getInstance().init(activity);
        KakaoStoryShareHelper.getInstance().init(activity);
        WechatShareHelper.getInstance().init(activity);
    }

    public Context getActivity() {
        return mActivity;
    }

    /**
     * The type of the last requested share, so WeChat's answer can be reported under it.
     */
    public static int getShareType() {
        return sShareType;
    }

    public static void shareLink(int type, String urlstring) {
        Log.d(TAG, "--------------- shareLink " + urlstring);
        // Recorded even for unknown types. Those fall to the default case, which shares nothing
        // and sends no callback.
        sShareType = type;
        switch (type) {
        case SHARE_TYPE_FACEBOOK:
            FacebookShareHelper.getInstance().shareLinkToTimeline(urlstring);
            break;
        case SHARE_TYPE_TWITTER:
            TwitterShareHelper.getInstance().shareLinkToTimeline(urlstring);
            break;
        case SHARE_TYPE_LINE:
            LineShareHelper.getInstance().shareLinkLine(urlstring);
            break;
        case SHARE_TYPE_INSTAGRAM:
            InstagramShareHelper.getInstance().shareLinkToTimeline(urlstring);
            break;
        case SHARE_TYPE_KAKAO_TALK:
            KakaoTalkShareHelper.getInstance().shareLinkToTalk(urlstring);
            break;
        case SHARE_TYPE_KAKAO_STORY:
            KakaoStoryShareHelper.getInstance().shareLinkToStory(urlstring);
            break;
        case SHARE_TYPE_MESSENGER:
            FacebookShareHelper.getInstance().shareLinkToMessenger(urlstring);
            break;
        default:
            break;
        }
    }


    public static void shareToWechatFriend(String title, String description, String url, String thumb) {
        Log.d(TAG, "--------------- shareToWechatFriend");
        sShareType = SHARE_TYPE_WECHAT;
        // The scene constant chooses a chat share here and a timeline share in
        // shareToWechatTimeline. The stored type tells the two apart when the result comes back.
        WechatShareHelper.getInstance().WxUrlShare(mActivity, title, description, url, thumb, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareToWechatTimeline(String title, String description, String url, String thumb) {
        Log.d(TAG, "--------------- shareToWechatTimeline");
        sShareType = SHARE_TYPE_WECHAT_TIMELINE;
        WechatShareHelper.getInstance().WxUrlShare(mActivity, title, description, url, thumb, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Looks for an exact package-name match among the installed packages. A null or empty name, or
     * an empty package list, gives false.
     */
    public boolean isAppInstalled(String uri) {
        if (uri == null || uri.isEmpty())
            return false;

        PackageManager pm = mActivity.getPackageManager();
        List<PackageInfo> applist = pm.getInstalledPackages(0);
        if (applist == null || applist.isEmpty())
            return false;

        boolean installed = false;
        for (int i = 0; i < applist.size(); i++) {
            if (uri.equals(applist.get(i).packageName)) {
                installed = true;
                break;
            }
        }

        return installed;
    }

    public void showNoAppToast() {
        // Posted to the main-thread Handler, so helpers can call this from any thread.
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity,
                    mActivity.getString(R.string.app_not_installed),
                    Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Without the app, the user only gets a toast. Otherwise the text goes to the app as a plain
     * text intent, and "success" is reported as soon as the app is started.
     */
    void shareTextToApp(Context context, String packageName, String text, int shareType) {
        if (!isAppInstalled(packageName)) {
            showNoAppToast();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage(packageName);
        share.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(share);
        onCallback(shareType, "success");
    }

    public static void showLoadingDialog() {
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                // At most one dialog at a time. Nothing is shown when the activity is missing or
                // finishing.
                if (sLoadingDialog == null && mActivity != null&& !mActivity.isFinishing()) {
                    sLoadingDialog = new LoadingDialog(mActivity);
                    sLoadingDialog.show();
                }
                }
            });
    }

    public static void hideLoadingDialog() {
        // Runs on the caller's thread, not through the Handler. The Facebook callbacks call it
        // when a share finishes.
        if (sLoadingDialog != null) {
            sLoadingDialog.dismiss();
            sLoadingDialog = null;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + sShareType);
        switch (sShareType) {
            case SHARE_TYPE_FACEBOOK:
                FacebookShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
            case SHARE_TYPE_MESSENGER:
                FacebookShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
            case SHARE_TYPE_TWITTER:
                TwitterShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
            case SHARE_TYPE_LINE:
                LineShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
            case SHARE_TYPE_INSTAGRAM:
                InstagramShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void onCallback(int shareType, String status) {
        // With no listener set, the result is dropped.
        if (mListener != null) {
            mListener.onCallback(shareType, status);
        }
    }
}
