/*
 * Signs the player in with Facebook, then into Firebase with the Facebook token, and keeps the
 * gender through Cocos2dx key-value storage. initSdk must run first: it creates the shared
 * CallbackManager and registers the login callback. login, called with a Lua function handle,
 * starts the Facebook flow, and onActivityResult has to be forwarded so that the CallbackManager
 * can deliver the result. The callback then calls handleAccessToken, which links to or signs in
 * Firebase and ends in the inherited loginSuccess or loginError. Shared state such as sIsLogin and
 * sLoginCallback is inherited from SdkBaseManager.
 */
package com.lansaren.piano.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSdkManager extends SdkBaseManager {
    /**
     * Created lazily by getInstance on first use and then reused.
     */
    private static FacebookSdkManager sInstance;
    /**
     * Static and created only once, so repeated initSdk calls keep the same manager that
     * onActivityResult forwards to.
     */
    private static CallbackManager sCallbackManager;

    /**
     * Assigns the inherited tag and storage key names; setGender and getGender below read and
     * write USER_DATA_GENDER.
     */
    public FacebookSdkManager(){
        TAG = FacebookSdkManager.class.getSimpleName();
        USER_DATA_UID = "USER_DATA_FACEBOOK_UID";
        USER_DATA_NICKNAME = "USER_DATA_FACEBOOK_NICKNAME";
        USER_DATA_AVATAR = "USER_DATA_FACEBOOK_AVATAR";
        USER_DATA_GENDER = "USER_DATA_FACEBOOK_GENDER";
        Log.d(TAG, "FacebookSdkManager");
    }

    public static FacebookSdkManager getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookSdkManager();
        }
        return sInstance;
    }

    @Override
    public void setGender(String gender) {
        Cocos2dxHelper.setStringForKey(USER_DATA_GENDER, gender);
    }

    @Override
    public String getGender() {
        // Returns null when no gender has been stored yet.
        return Cocos2dxHelper.getStringForKey(USER_DATA_GENDER, null);
    }

    @Override
    public void setUserData(FirebaseUser user) {
        if (user == null) {
            return;
        }

        // Copies data only from facebook.com provider entries, so providers of other kinds linked
        // to the same Firebase user are ignored.
        for (UserInfo userInfo : user.getProviderData()) {
            if (userInfo.getProviderId().equals("facebook.com")) {
                setUid(userInfo.getUid());
                setNickname(userInfo.getDisplayName());
                if (userInfo.getPhotoUrl() != null) {
                    // Appends a height query, so a photo URL ending in /picture becomes
                    // /picture?height=200.
                    setAvatar(userInfo.getPhotoUrl().toString() + "?height=200");
                }
            }
        }
    }

    @Override
    public void initSdk(Activity activity) {
        mActivity = activity;

        // The callback below is registered again on every initSdk call, but always on this one
        // manager.
        if (sCallbackManager == null) {
            sCallbackManager = CallbackManager.Factory.create();
        }

        // Facebook Login
        com.facebook.login.LoginManager loginManager = com.facebook.login.LoginManager.getInstance();
        // Sets the audience to FRIENDS.
        loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
        // 通过反射将登录方式的字段 "e" 置为 false
        LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
        try {
            Field field = LoginBehavior.class.getDeclaredField("e");
            field.setAccessible(true);
            field.setBoolean(loginBehavior, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Enum constants are single instances, so the field changed above affects every use of
        // NATIVE_WITH_FALLBACK in the process, not just this call.
        loginManager.setLoginBehavior(loginBehavior);
        loginManager.registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Marks the player as logged in as soon as Facebook succeeds, before the Firebase
                // step has finished.
                sIsLogin = true;
                Log.d(TAG, "Facebook Login Success ");
                // This is the project's own LoginManager, which is why the Facebook LoginManager
                // is always written with its full package name.
                Cocos2dxHelper.setStringForKey(LoginManager.USER_DATA_LOGIN_TYPE,
                        "FACEBOOK");
                Set<String> permissions = loginResult.getAccessToken().getPermissions();
                // If the user declined email or public_profile, login starts again asking for
                // both. Each retry comes back into this callback until both are granted, or until
                // a cancel or error ends it.
                if (permissions.contains("email") && permissions.contains("public_profile")) {
                    handleAccessToken(loginResult.getAccessToken());

                    // The Graph "me" request runs independently of the Firebase sign-in, and
                    // gender is saved only when the response contains it.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    if (object != null) {
                                        Log.d(TAG, object.toString());
                                        if (object.has("gender")) {
                                            try {
                                                setGender(object.getString("gender"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        Log.w(TAG, "GraphRequest object is null");
                                    }

                                }
                            });
                    Bundle parameters = new Bundle();
                    // Asks for gender and location, although only gender is read in the callback.
                    parameters.putString("fields", "gender, location");
                    request.setParameters(parameters);
                    request.executeAsync();

                } else {
                    Activity activity = Cocos2dxHelper.getActivity();
                    if (activity != null) {
                        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
                    } else {
                        Log.e(TAG, "activity is null");
                        loginError();
                    }
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "loginFacebook Failure");
                loginError();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "loginFacebook Failure " + error);
                // On authorization errors any current token is logged out, so the next attempt
                // does not reuse it.
                if (error instanceof FacebookAuthorizationException) {
                    AccessToken currentToken = AccessToken.getCurrentAccessToken();
                    if (currentToken != null) {
                        com.facebook.login.LoginManager.getInstance().logOut();
                    }
                }
                loginError();
            }
        });
    }

    @Override
    public void login(final int callback) {
        Log.d(TAG,"login");
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous Lua function handle is released before being replaced, so only one
                // callback is held; 0 means none is stored.
                if (sLoginCallback != 0) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(sLoginCallback);
                }
                sLoginCallback = callback;
                // Also asks for user_friends, while the success check requires only email and
                // public_profile.
                com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(Cocos2dxHelper.getActivity(),
                        Arrays.asList("email", "public_profile", "user_friends"));
            }
        });
    }

    @Override
    public void logout() {
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                com.facebook.login.LoginManager.getInstance().logOut();
                FirebaseAuth.getInstance().signOut();

                // The CookieSyncManager instance is created before CookieManager is used;
                // removeAllCookie clears the WebView cookies along with the SDK and Firebase
                // sessions.
                CookieSyncManager.createInstance(Cocos2dxHelper.getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                Log.d(TAG, "------- logout");
                sIsLogin = false;
            }
        });
    }

    private void handleAccessToken(AccessToken accessToken) {
        Log.d(TAG, "handleAccessToken " + accessToken);

        // Turns the Facebook token into a Firebase credential, which every path below uses.
        final AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With an existing Firebase user, Facebook is linked to that account. A failed link falls
        // back to signInGame with the same credential.
        if (currentUser != null) {
            try {
                Activity activity = Cocos2dxHelper.getActivity();
                if (activity != null) {
                    currentUser.linkWithCredential(credential)
                            .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (!task.isSuccessful()) {
                                        signInGame(credential);
                                    } else {
                                        Log.d(TAG, "link successful");
                                        loginSuccess();
                                        // After a successful link, profile data is read back from
                                        // the current Firebase user.
                                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                        setUserData(user);
                                    }
                                }
                            });
                } else {
                    Log.e(TAG, "activity is null");
                    loginError();
                }
            } catch (Exception e) {
                Log.d(TAG, "linkWithCredential failed " + e);
                FirebaseAuth.getInstance().signInWithCredential(credential)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    loginSuccess();
                                } else {
                                    loginError();
                                }
                            }
                        });
            }
        } else {
            // With no Firebase user, sign-in is handed to the inherited signInGame.
            signInGame(credential);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Results that arrive before initSdk has created the manager are dropped.
        if (sCallbackManager != null) {
            sCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
