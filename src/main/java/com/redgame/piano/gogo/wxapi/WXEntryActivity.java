/*
 * Receives every WeChat answer through handleIntent: in onCreate for a new screen and in
 * onNewIntent for a reused one. It always finishes without showing anything. Share answers are
 * mapped to a status text and reported at once. Auth answers start a Volley GET on the shared
 * queue, whose listeners call WechatSdkManager after this screen is gone.
 */
package com.redgame.piano.gogo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lansaren.piano.Log;
import com.lansaren.piano.login.WechatSdkManager;
import com.lansaren.piano.net.NetworkSingleton;
import com.lansaren.piano.share.EyuShareHelper;
import com.redgame.piano.gogo.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * The WeChat SDK's callback screen: WeChat hands its answers here. For an auth answer that
 * succeeded, the response's code is traded at WeChat's API (wechat_api_url) for an access token
 * and openid; WechatSdkManager keeps them and goes on with handleAccessToken and the response's
 * state. A failed auth answer, or a failed trade, is a login error. A share answer goes to
 * EyuShareHelper's listener under the type of the share that was sent.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), false);
        mApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest answer.
        setIntent(intent);
        mApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not served; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp type " + resp.getType() + " errCode " + resp.errCode);
        // finish only schedules the close, so the handling below still runs.
        finish();
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // ERR_OK maps to "success", ERR_USER_CANCEL maps to "cancel", and any other code maps
            // to "error".
            String status = resp.errCode == BaseResp.ErrCode.ERR_OK ? "success"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "cancel" : "error";
            EyuShareHelper.getInstance().onCallback(EyuShareHelper.getShareType(), status);
            return;
        }
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            return;
        }
        final WechatSdkManager manager = WechatSdkManager.getInstance();
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            manager.loginError();
            return;
        }
        // The cast holds because the type was checked against COMMAND_SENDAUTH above.
        final SendAuth.Resp auth = (SendAuth.Resp) resp;
        // The one-time code from the answer goes into the query along with the app id. For
        // example, code abc gives
        // .../sns/oauth2/access_token?appid=<id>&code=abc&grant_type=authorization_code.
        String url = getString(R.string.wechat_api_url) + "/sns/oauth2/access_token?appid="
                + getString(R.string.wechat_app_id) + "&code=" + auth.code + "&grant_type=authorization_code";
        // The queue lives on the application context, so the request keeps going after this
        // activity finishes, and Volley calls the listeners on the main thread.
        NetworkSingleton.getInstance(this).addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        String access = obj.optString("access_token");
                        String openid = obj.optString("openid");
                        // optString gives an empty string for a missing field, so an answer
                        // lacking either field becomes a login error.
                        if (access.isEmpty() || openid.isEmpty()) {
                            Log.e(TAG, "access_token answer " + obj);
                            manager.loginError();
                            return;
                        }
                        manager.setAccessToken(access);
                        manager.setOpenId(openid);
                        // The state carried by the auth answer is handed on together with the
                        // token and openid.
                        manager.handleAccessToken(access, openid, auth.state);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and HTTP error codes land here.
                        Log.e(TAG, "access_token error " + error);
                        manager.loginError();
                    }
                }));
    }
}
