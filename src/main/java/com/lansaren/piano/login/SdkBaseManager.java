/*
 * Base for the provider login managers: it stores the signed-in profile (uid, nickname, avatar,
 * gender) in Cocos2dx key-value storage and holds a login flag and the pending Lua callback
 * handle. login, logout, setUserData and onActivityResult are empty here; LoginManager calls them
 * on whichever subclass it selected. signInGame trades a provider credential for a Firebase
 * sign-in and, on success, reports to Lua through loginSuccess and copies the matching provider
 * profile into storage, while failures go to loginError, which hides the loading dialog and shows
 * a toast.
 */
package com.lansaren.piano.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.redgame.piano.gogo.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SdkBaseManager
{
    public String TAG = "SdkBaseManager";
    /**
     * Unless a subclass changes these key fields, every provider writes to the same storage slots,
     * so the last login's profile replaces the earlier one.
     */
    public String USER_DATA_UID = "USER_DATA_UID";
    public String USER_DATA_NICKNAME = "USER_DATA_NICKNAME";
    public String USER_DATA_AVATAR = "USER_DATA_AVATAR";
    public String USER_DATA_GENDER = "USER_DATA_GENDER";

    public Activity mActivity;    // 宿主Activity
    /**
     * Set by setIsLogin from LoginManager's auth listener and by the four-argument loginSuccess;
     * LoginManager.isLogin returns it.
     */
    public boolean sIsLogin = false;        // 是否登入
    /**
     * Lua function handle for the success callback; 0 means none, and callScriptHandler then skips
     * the call.
     */
    public int sLoginCallback = 0;

    public SdkBaseManager()
    {
        Log.d(TAG,"SdkBaseManager");
    }

    public void setUid(String uid)
    {
        Cocos2dxHelper.setStringForKey(USER_DATA_UID,uid);
    }

    public String getUid()
    {
        // The getters return null when nothing has been stored under their key.
        return Cocos2dxHelper.getStringForKey(USER_DATA_UID,null);
    }

    public void setNickname(String nickname)
    {
        Cocos2dxHelper.setStringForKey(USER_DATA_NICKNAME,nickname);
    }

    public String getNickname()
    {
        return Cocos2dxHelper.getStringForKey(USER_DATA_NICKNAME,null);
    }

    public void setAvatar(String avatar)
    {
        Cocos2dxHelper.setStringForKey(USER_DATA_AVATAR,avatar);
    }

    public String getAvatar()
    {
        return Cocos2dxHelper.getStringForKey(USER_DATA_AVATAR,null);
    }

    public void setGender(String gender)
    {
        Cocos2dxHelper.setStringForKey(USER_DATA_GENDER,gender);
    }

    public String getGender()
    {
        return Cocos2dxHelper.getStringForKey(USER_DATA_GENDER,null);
    }

    public void initSdk(Activity activity)
    {
        mActivity = activity;
    }

    public void login(final int callback)
    {

    }

    public void logout()
    {

    }

    public void setUserData(final FirebaseUser user)
    {

    }

    public void setIsLogin(boolean isLogin)
    {
        sIsLogin = isLogin;
    }

    public boolean isLogin()
    {
        return sIsLogin;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * Sign-in outcomes reach Lua only on success; both failure paths end in loginError.
     */
    public void signInGame(final AuthCredential credential)
    {
        Log.d(TAG, "signInGame");
        try
        {
            FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {

                                // Success is reported before the profile below is stored; the Lua
                                // call itself is posted to the GL thread and runs later.
                                loginSuccess();

                                FirebaseUser user = task.getResult().getUser();
                                for (UserInfo info : user.getProviderData())
                                {
                                    // Only the provider entry matching the credential's provider
                                    // id supplies the stored profile.
                                    if (info.getProviderId().equals(credential.getProvider()))
                                    {
                                        setUid(info.getUid());
                                        setNickname(info.getDisplayName());

                                        if (info.getPhotoUrl() != null)
                                        {
                                            String photoUrl =  info.getPhotoUrl().toString();
                                            // For example, a photo URL ending in /picture is
                                            // stored as /picture?height=200.
                                            if (credential.getProvider().equals("facebook.com"))
                                                photoUrl += "?height=200";
                                            setAvatar(photoUrl);
                                        }
                                    }
                                }
                            } else {
                                Log.e(TAG, "signInWithCredential error " + task.getException());
                                loginError();
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            // Catches exceptions thrown while starting the sign-in, as opposed to a task that
            // fails later.
            Log.e(TAG,"signInGame error",e);
            loginError();
        }
    }

    /**
     * Hides the dialog and shows the login_error string as a long toast; the Lua callback is not
     * called and stays held.
     */
    public void loginError()
    {
        Log.d(TAG,"loginError");
        LoginManager.hideLoadingDialog();
        Activity activity = Cocos2dxHelper.getActivity();
        if (activity != null)
            Toast.makeText(activity,activity.getString(R.string.login_error), Toast.LENGTH_LONG).show();
        else
            Log.e(TAG,"loginError activity is null");

    }

    /**
     * Keeps the Lua callback of a new sign-in, releasing the one it replaces.
     */
    protected void keepLoginCallback(int callback)
    {
        // Releasing the old handle first keeps at most one Lua reference held; a previous value of
        // 0 means there is nothing to release.
        if (sLoginCallback != 0)
            Cocos2dxLuaJavaBridge.releaseLuaFunction(sLoginCallback);
        sLoginCallback = callback;
    }

    /**
     * Stores the signed-in profile and its login type, then reports success.
     */
    protected void loginSuccess(String uid, String nickname, String avatar, String loginType)
    {
        setUid(uid);
        setNickname(nickname);
        setAvatar(avatar);
        sIsLogin = true;
        // Saving the type lets LoginManager.setup select this provider's manager on the next
        // start.
        Cocos2dxHelper.setStringForKey(LoginManager.USER_DATA_LOGIN_TYPE, loginType);
        loginSuccess();
    }

    public void loginSuccess()
    {
        Log.d(TAG,"loginSuccess");
        LoginManager.hideLoadingDialog();
        callScriptHandler();
    }

    /**
     * Calls the Lua function with a null string on the GL thread; the handle is not released
     * afterwards, so a later success calls it again.
     */
    public void callScriptHandler()
    {
        if( sLoginCallback == 0){
            Log.d(TAG,"callback is 0") ;
            return;
        }

        Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoginCallback, null);
        }
        });
    }
}
