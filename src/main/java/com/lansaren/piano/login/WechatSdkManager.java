/*
 * Signs the player in with WeChat and completes the session either through Firebase or through
 * WeChat's user info API, reporting to a Lua callback held by the base manager. initSdk must run
 * first: it reads the server URLs and app id from resources and registers the WeChat API handle.
 * login and loginCN reuse a cached access token and openid when both are stored, and otherwise
 * send a WeChat auth request tagged with a state string. handleAccessToken takes the token, openid
 * and state; LOGIN_REQ_STATE goes to the Firebase token server and LOGIN_REQ_STATE_CN goes to the
 * user info request. The isloading flag blocks new logins until success, an error or logout clears
 * it.
 */
package com.lansaren.piano.login;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.lansaren.piano.Log;
import com.lansaren.piano.net.NetworkSingleton;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.redgame.piano.gogo.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class WechatSdkManager extends SdkBaseManager {
    private static WechatSdkManager sInstance = null;

    /**
     * Keys for the cached WeChat credentials; login reuses them when both are non-empty, and
     * logout sets both to empty.
     */
    public String USER_DATA_ACCESS_TOKEN = "USER_DATA_ACCESS_TOKEN";
    public String USER_DATA_OPEN_ID = "USER_DATA_OPEN_ID";
    /**
     * State strings carried by the auth request; handleAccessToken compares against them to choose
     * the Firebase or the user info route.
     */
    public String LOGIN_REQ_STATE = "piano_wechat_login";
    public String LOGIN_REQ_STATE_CN = "piano_wechat_login_cn";

    /**
     * Read from resources in initSdk and used to register the API handle.
     */
    private static String APP_ID;

    /**
     * Server that trades the WeChat access token and openid for a Firebase custom token; set in
     * initSdk.
     */
    private String mUrl;
    private IWXAPI iwxapi;
    /**
     * True from the start of a login until success, an error or logout; while set, login and
     * loginCN drop new calls.
     */
    private boolean isloading = false;
    public WechatSdkManager() {
        TAG = "WechatSdkManager";
        USER_DATA_UID = "USER_DATA_TWITTER_UID";
        USER_DATA_NICKNAME = "USER_DATA_TWITTER_NICKNAME";
        USER_DATA_AVATAR = "USER_DATA_TWITTER_AVATAR";
        USER_DATA_GENDER = "USER_DATA_TWITTER_GENDER";
        Log.d(TAG, "WechatSdkManager");
    }

    public void setAccessToken(String token) {
        // Persisted through Cocos2dxHelper's key-value store, so it outlives this object.
        Cocos2dxHelper.setStringForKey(USER_DATA_ACCESS_TOKEN, token);
    }

    public String getAccessToken() {
        // Returns null when nothing is stored; login treats null and empty alike.
        return Cocos2dxHelper.getStringForKey(USER_DATA_ACCESS_TOKEN,null);
    }

    public void setOpenId(String openid) {
        Cocos2dxHelper.setStringForKey(USER_DATA_OPEN_ID, openid);
    }

    public String getOpenId() {
        return Cocos2dxHelper.getStringForKey(USER_DATA_OPEN_ID,null);
    }

    public static WechatSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new WechatSdkManager();
        }
        return sInstance;
    }

    @Override
    public void initSdk(Activity pActivity) {
        // Only the first call sets things up; later calls keep the first activity and API handle.
        if(mActivity != null)
        {
            return;
        }
        this.mActivity = pActivity;

        // With a login in progress, the activity is recorded but the URLs, app id and API handle
        // are not set up.
        if(isloading)
        {
            return;
        }

        Log.d(TAG, "initSdk");
        mUrl = mActivity.getString(R.string.wechat_server_url);
        APP_ID = mActivity.getString(R.string.wechat_app_id);

        // The handle is registered with the app id before any auth request goes out.
        iwxapi = WXAPIFactory.createWXAPI(mActivity, APP_ID, true);
        iwxapi.registerApp(APP_ID);
    }

    @Override
    public void login(final int pLoginCallback) {
        Log.d(TAG, "login isloading = " + isloading);

        // A call made while a login is in progress is dropped, and its Lua callback is released
        // unused.
        if(isloading)
        {
            if (pLoginCallback != 0)
                Cocos2dxLuaJavaBridge.releaseLuaFunction(pLoginCallback);
            return;
        }
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                // Frees the Lua function of an earlier login so only the newest callback is held.
                if (sLoginCallback != 0) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(sLoginCallback);
                }

                sLoginCallback = pLoginCallback;
                
                // Set on the UI thread inside this runnable, while the check above runs on the
                // caller's thread before it is posted.
                isloading = true;

                String access = getAccessToken();

                String openid = getOpenId();

                // Both values must be non-empty to skip WeChat: a token "abc" with openid "" still
                // sends a new auth request.
                if (access == null || access.isEmpty() || openid == null || openid.isEmpty()) {
                    reqLogin();
                }
                else
                {
                    handleAccessToken(access, openid, LOGIN_REQ_STATE);
                }
            }
        };
        Cocos2dxHelper.runOnUiThread(lRunnable);
    }

    /**
     * Same flow as login, but a fresh authorization is tagged LOGIN_REQ_STATE_CN and cached
     * credentials go to the user info route.
     */
    public void loginCN(final int pLoginCallback) {
        Log.d(TAG, "loginCN isloading =" + isloading);

        if(isloading)
        {
            if (pLoginCallback != 0)
                Cocos2dxLuaJavaBridge.releaseLuaFunction(pLoginCallback);
            return;
        }
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                if (sLoginCallback != 0) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(sLoginCallback);
                }

                sLoginCallback = pLoginCallback;

                isloading = true;

                String access = getAccessToken();

                String openid = getOpenId();

                if (access == null || access.isEmpty() || openid == null || openid.isEmpty()) {
                    reqLoginCN();
                }
                else
                {
                    handleAccessToken(access, openid, LOGIN_REQ_STATE_CN);
                }
            }
        };
        Cocos2dxHelper.runOnUiThread(lRunnable);
    }

    @Override
    public void logout() {
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                // Empty strings count as missing in login, so the next login authorizes with
                // WeChat again.
                setAccessToken("");
                setOpenId("");
                FirebaseAuth.getInstance().signOut();
                CookieSyncManager.createInstance(Cocos2dxHelper.getActivity());
                CookieManager cm = CookieManager.getInstance();
                cm.removeAllCookie();

                sIsLogin = false;

                // Clearing the flag lets a new login start even if a request from the old one is
                // still pending.
                isloading = false;
            }
        };
        Cocos2dxHelper.runOnUiThread(lRunnable);
    }

    /**
     * A login error ends the flow, so the next login goes to WeChat again.
     */
    @Override
    public void loginError() {
        super.loginError();
        isloading = false;
    }

    private boolean judgeCanGo(Context context) {
        // When the app is missing, this reports a login error (which clears isloading) and shows a
        // toast. It then returns false, so no auth request is sent.
        if (!this.iwxapi.isWXAppInstalled()) {
            loginError();
            Toast.makeText(context, "\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\u5e94\u7528", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Sends the user info scope auth request tagged LOGIN_REQ_STATE. A true result only means
     * WeChat took the request, and isloading stays set until a later step ends the login.
     */
    public void reqLogin()
    {
        Log.d(TAG, "---------- reqLogin");

        if (!judgeCanGo(this.mActivity))
            return;
        else
        {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = LOGIN_REQ_STATE;
            // A false result means the request was not handed to WeChat, so the login ends as an
            // error.
            if(!this.iwxapi.sendReq(req))
            {
                Log.d(TAG, "iwxapi.sendReq(req) == false");
                loginError();
            }
            else
            {
                Log.d(TAG, "iwxapi.sendReq(req) == true");
            }
        }
    }

    /**
     * Same as reqLogin but tagged LOGIN_REQ_STATE_CN, which handleAccessToken routes to
     * getUserInfo.
     */
    public void reqLoginCN()
    {
        Log.d(TAG, "---------- reqLoginCN");

        if (!judgeCanGo(this.mActivity))
            return;
        else
        {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = LOGIN_REQ_STATE_CN;
            // As in reqLogin, a false result ends the login as an error.
            if(!this.iwxapi.sendReq(req))
            {
                Log.d(TAG, "iwxapi.sendReq(req) == false");
                loginError();
            }
            else
            {
                Log.d(TAG, "iwxapi.sendReq(req) == true");
            }
        }
    }

    /**
     * Fetches the WeChat profile for the token and openid and, on a valid reply, marks the user
     * logged in, reports success and stores uid, nickname, gender and avatar.
     */
    public void getUserInfo(String access, final String openid) {
        Log.d(TAG, "getUserInfo " + openid);
        // Token and openid travel in the query string; the POST body is an empty JSON object.
        String url = mActivity.getString(R.string.wechat_api_url) + "/sns/userinfo?access_token=" + access + "&openid=" + openid;

        Response.Listener<JSONObject> pResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                try {

                    String ret =  obj.toString();
                    Log.d(TAG, "getUserInfo ret = " + ret);

                    // Any reply text containing "errcode" is taken as a rejected token, and the
                    // login restarts as a new CN auth request instead of failing.
                    if (ret.contains("errcode")) {
                        // loading stays active while the CN login request is pending
                        reqLoginCN();
                        return;
                    } else {
                        String uid     = obj.getString("openid");
                        String nick    = obj.getString("nickname");
                        int sex        = obj.getInt("sex");
                        String gender = "";
                        // Only sex 1 maps to male; every other value, such as 2 or 0, maps to
                        // female.
                        if (sex == 1) {
                            gender = "male";
                        } else {
                            gender = "female";
                        }
                        String avatar  = obj.getString("headimgurl");
                        // Records the same login type value as the Firebase route.
                        Cocos2dxHelper.setStringForKey(LoginManager.USER_DATA_LOGIN_TYPE, "LOGIN_TYPE_WECHAT");
                        setIsLogin(true);
                        loginSuccess();
                        setUid(uid);
                        setNickname(nick);
                        setGender(gender);
                        setAvatar(avatar);
                    }
                } catch (Exception e) {
                    // A missing or mistyped field ends the login as an error.
                    Log.d(TAG, e.getMessage());
                    loginError();
                }
                // Reached after success and after an exception, but not after the errcode branch,
                // which returns first.
                isloading = false;
            }
        };

        // 错误应答监听器
        Response.ErrorListener pErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // loginError also clears isloading through the override above.
                loginError();
            }
        };

        Map<String, String> pParams = new HashMap<String, String>();

        JSONObject requestBody = new JSONObject(pParams);
        JsonObjectRequest pRequest = new JsonObjectRequest(Request.Method.POST, url, requestBody, pResponseListener, pErrorListener);
        // 5000 ms timeout with one retry.
        pRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        NetworkSingleton.getInstance(mActivity).addToRequestQueue(pRequest);
    }

    /**
     * POSTs access and openid to mUrl and expects a "firebase_token" field. The sign-in happens
     * inside the response handler itself. If parsing fails, the cached token and openid are set to
     * empty, so the next login authorizes again. On a network error the task fails, the login ends
     * as an error, and the cached values stay.
     */
    private Task<String> getFirebaseAuthToken(Context pContext, final String access, final String openid) {
        // The returned task completes with the token string once the reply is parsed, or fails on
        // a parse or network error.
        final TaskCompletionSource<String> pTcs = new TaskCompletionSource<>();
        Log.d(TAG, "accessCode received");
        Map<String, String> pParams = new HashMap<String, String>();
        pParams.put("access", access);
        pParams.put("openid", openid);

        Response.Listener<JSONObject> pResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                String firebaseToken = null;
                try {
                    // A missing firebase_token field throws here and goes to the catch below.
                    firebaseToken = obj.getString("firebase_token");
                    Log.d(TAG, "Firebase Token received");
                    FirebaseAuth.getInstance().signInWithCustomToken(firebaseToken)
                            .addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        Log.d(TAG, "signInWithCustomToken:success");
                                        Cocos2dxHelper.setStringForKey(LoginManager.USER_DATA_LOGIN_TYPE, "LOGIN_TYPE_WECHAT");
                                        setIsLogin(true);
                                        loginSuccess();

                                        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                                        // Every provider entry overwrites uid and nickname in
                                        // turn, so the last entry's values remain.
                                        for (UserInfo profile : firebaseUser.getProviderData()) {
                                            Log.d(TAG, "------------" + profile.getUid());
                                            Log.d(TAG, "------------" + profile.getDisplayName());
                                            setUid(profile.getUid());
                                            setNickname(profile.getDisplayName());

                                            if (null != profile.getPhotoUrl()) {
                                                setAvatar(profile.getPhotoUrl().toString());
                                            }
                                        }
                                    } else {
                                        loginError();
                                        Log.d(TAG, "signInWithCustomToken:failure", task.getException());
                                    }
                                    // Cleared after either sign-in outcome.
                                    isloading = false;
                                }
                            });
                    // Completed as soon as the sign-in is started, without waiting for its result.
                    pTcs.setResult(firebaseToken);
                } catch (Exception e) {
                    pTcs.setException(e);
                    setAccessToken("");
                    setOpenId("");
                    loginError();
                }
            }
        };

        // 错误应答监听器
        Response.ErrorListener pErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());

                pTcs.setException(error);
                loginError();
            }
        };

        JSONObject requestBody = new JSONObject(pParams);
        JsonObjectRequest pRequest = new JsonObjectRequest(Request.Method.POST, mUrl, requestBody, pResponseListener, pErrorListener);
        pRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Requests are queued on the shared network singleton built from the given context.
        NetworkSingleton.getInstance(pContext).addToRequestQueue(pRequest);

        return pTcs.getTask();
    }

    public void handleAccessToken(String access, final String openid, String state) {
        Log.d(TAG, "handleAccessToken");
        Log.d(TAG, "state ====== " + state);

        // Any state other than the two constants does nothing, leaving isloading set.
        if(state.equals(LOGIN_REQ_STATE))
        {
            // A task already holding access starts the chain, so getFirebaseAuthToken runs as its
            // continuation.
            final TaskCompletionSource<String> pTcs = new TaskCompletionSource<>();
            pTcs.setResult(access);

            pTcs.getTask()
                    .continueWithTask(new Continuation<String, Task<String>>() {
                        @Override
                        public Task<String> then(Task<String> task) throws Exception {
                            String access = task.getResult();
                            return getFirebaseAuthToken(mActivity, access, openid);
                        }
                    })
                    .continueWithTask(new Continuation<String, Task<AuthResult>>() {
                        @Override
                        public Task<AuthResult> then(Task<String> task) throws Exception {
                            // When getFirebaseAuthToken failed, getResult throws and this chained
                            // task fails; the request handlers have already called loginError. On
                            // success it signs in with the same token again, and no listener is
                            // attached to the result.
                            String token = task.getResult();
                            return FirebaseAuth.getInstance().signInWithCustomToken(token);
                        }
                    });
        } else if(state.equals(LOGIN_REQ_STATE_CN))
        {
            // The CN route skips Firebase and ends the login from the user info reply.
            getUserInfo(access,openid);
        }
    }
}
