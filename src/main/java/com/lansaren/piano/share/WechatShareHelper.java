/*
 * Registers the app with WeChat once in init. It then builds each share as a web-page message with
 * an optional thumbnail and sends it through the same API object. WeChat's answer does not come
 * back here; it goes to WXEntryActivity.
 */
package com.lansaren.piano.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lansaren.piano.Log;
import com.redgame.piano.gogo.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a web page (title, description, link and a thumbnail) to WeChat through its SDK.
 */
public class WechatShareHelper {
    private static Context sContext = null;
    private static WechatShareHelper sInst = null;
    private static final String TAG = "WechatShareHelper";
    /**
     * Null until init runs, and every share uses it.
     */
    private IWXAPI mApi = null;

    public static WechatShareHelper getInstance() {
        if (sInst == null) {
            sInst = new WechatShareHelper();
        }

        return sInst;
    }

    public void init(Context context) {
        sContext = context;
        String appId = context.getString(R.string.wechat_app_id);
        mApi = WXAPIFactory.createWXAPI(context, appId, false);
        mApi.registerApp(appId);
    }

    /**
     * scene 0 sends to a chat, 1 to the timeline. thumb is the path of the thumbnail image file.
     */
    public void WxUrlShare(Activity activity, String title, String description, String url, String thumb, int scene) {
        // Without WeChat installed nothing is sent, and the user sees EyuShareHelper's no-app
        // toast.
        if (!mApi.isWXAppInstalled()) {
            EyuShareHelper.getInstance().showNoAppToast();
            return;
        }
        Log.d(TAG, "--------------- WxUrlShare " + url + " scene " + scene);
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = title;
        msg.description = description;
        Bitmap bitmap = BitmapFactory.decodeFile(thumb);
        // decodeFile gives null for a missing or unreadable file, and the share then goes out with
        // no thumbnail.
        if (bitmap != null) {
            msg.setThumbImage(bitmap);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // "webpage" plus the current time in milliseconds keeps each request's tag distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // Passed through unchecked: 0 sends to a chat and 1 to the timeline, as WeChat defines
        // them.
        req.scene = scene;
        mApi.sendReq(req);
    }
}
