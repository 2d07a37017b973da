/*
 * Builds Firebase Dynamic Links for sharing and hands them back to Lua. createLongLink turns a
 * JSON description of a deep link's path and query, plus resource strings for each platform's
 * store pages and social preview, into a long link locally. createShortLinkByLongLink sends that
 * link to Firebase to be shortened, then passes the result or an empty string to a Lua callback on
 * the GL thread. createShortLink runs the two steps in order.
 */
package com.lansaren.piano;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.redgame.piano.gogo.R;

import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.EyuApplication;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class DynamicLinkHelper {

    private static String TAG = "DynamicLinkHelper";


    /**
     * url is a JSON text with an optional "path" string and an optional "query" object; the social
     * preview uses the app name, dec and imgUrl.
     */
    public static String createLongLink(String url, String dec, String imgUrl) {

        Log.d(TAG, "createLongLink url 1 = " + imgUrl);
        Map<String, Object> data = JsonParser.map(url);

        Context context = EyuApplication.getContext();

        String dynamicLink = context.getString(R.string.dynamic_link);

        if (data.containsKey("path")) {
            // The path is wrapped in slashes, so base "B" with path "p" becomes "B/p/".
            dynamicLink += "/" + data.get("path") + "/";
        }
        if (data.containsKey("query")) {

            Map<String, Object> query = (Map<String, Object>) data.get("query");
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                dynamicLink += "&" + entry.getKey() + "=" + entry.getValue();
            }

            // Each pair is first added with "&" and then only the first "&" becomes "?"; query
            // {a:1,b:2} on "B/p/" gives "B/p/?a=1&b=2", in the map's iteration order.
            dynamicLink = dynamicLink.replaceFirst("&", "?");
        }

        Log.d(TAG, "createLongLink url 2 = " + dynamicLink);

        // Installed Android apps open the link; otherwise it falls back to the store URL from
        // resources.
        DynamicLink.AndroidParameters android_params = new DynamicLink.AndroidParameters.Builder(DeviceUtils.getPackageName())
                .setFallbackUrl(Uri.parse(context.getString(R.string.gp_url)))
                .build();

        DynamicLink.IosParameters ios_params = new DynamicLink.IosParameters.Builder(context.getString(R.string.ios_package_id))
                .setAppStoreId(context.getString(R.string.ios_app_id))
                .setFallbackUrl(Uri.parse(context.getString(R.string.ios_app_url)))
                .build();

        DynamicLink.SocialMetaTagParameters social_params = new DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle(context.getString(com.lansaren.common.R.string.app_name))
                .setDescription(dec)
                .setImageUrl(Uri.parse(imgUrl))
                .build();

        // Forced redirect sends users straight to the app or store, without an interstitial page.
        DynamicLink.NavigationInfoParameters info_params = new DynamicLink.NavigationInfoParameters.Builder()
                .setForcedRedirectEnabled(true)
                .build();

        DynamicLink dynamic_link = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(dynamicLink))
                .setDynamicLinkDomain(context.getString(R.string.dynamic_link_domain))
                .setAndroidParameters(android_params)
                .setIosParameters(ios_params)
                .setSocialMetaTagParameters(social_params)
                .setNavigationInfoParameters(info_params)
                .buildDynamicLink();

        // No network call happens here; the long link is assembled entirely on the device.
        return dynamic_link.getUri().toString();

    }

    public static void createShortLinkByLongLink(String longLink, int callback) {

        // The completion listener is tied to this activity, and the Lua callback is posted through
        // it.
        final AppActivity _activity = (AppActivity) Cocos2dxHelper.getActivity();

        // 由长链接生成短链接
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(longLink))
                .buildShortDynamicLink()
                .addOnCompleteListener(_activity, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            // Short link created
                            Log.d(TAG, "------------- createShortLink success");
                            Uri shortLink = task.getResult().getShortLink();
                            Log.d(TAG, "--------- shortLink " + shortLink.toString());

                            if (callback != 0) {
                                _activity.runOnGLThreadWhenResume(new Runnable() {
                                    @Override
                                    public void run() {

                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, shortLink.toString());
                                        // The Lua handle is released right after its single call,
                                        // so each request needs a fresh callback.
                                        Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                                    }
                                });
                            }
                        } else {
                            // Error

                                Log.d(TAG, "------------- createShortLink error " + task.getException());

                                if (callback != 0) {
                                    _activity.runOnGLThreadWhenResume(new Runnable() {
                                        @Override
                                        public void run() {

                                            // An empty string tells Lua that shortening failed.
                                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "");
                                            Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                                        }
                                    });
                                }

                            }
                        }
                });

    }
    /**
     * Synchronous long-link building followed by asynchronous shortening; the result only reaches
     * Lua through callback.
     */
    public static void createShortLink(String url, String dec, String imgUrl, int callback)
    {
        String longLink = createLongLink(url, dec, imgUrl);

        createShortLinkByLongLink(longLink, callback);
    }
}
