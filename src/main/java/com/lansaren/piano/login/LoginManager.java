/*
 * Keeps the app's sign-in state in static fields and sends each login request to one
 * provider-specific SdkBaseManager subclass held in mSdkMng, while anonymous sign-in goes straight
 * to FirebaseAuth. getInstance fills the type-to-number table that getLoginType reads. setup
 * restores the saved login type from Cocos2dx key-value storage, picks the matching manager and
 * builds the auth-state and ID-token listeners, so it must run before onStart, which attaches
 * those listeners; onStop detaches them. When the auth state changes and no saved provider login
 * exists, one anonymous sign-in is attempted; otherwise the manager's login flag follows the
 * current user. Activity results go to the active manager, and one shared loading dialog is shown
 * and hidden around provider logins.
 */
package com.lansaren.piano.login;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansaren.piano.DeviceUtils;
import com.lansaren.piano.FirestoreHelper;
import com.lansaren.piano.LoadingDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

import com.lansaren.piano.JsonComposer;

public class LoginManager implements PreferenceManager.OnActivityResultListener
{
    private static String TAG = "LoginManager";

    // 登入的類型
    public static final String	LOGIN_TYPE_NOT = "NOT";		// 尚未登入
    public static final String	LOGIN_TYPE_ANONYMOUSLY = "ANONYMOUSLY";	// 匿名登入
    public static final String	LOGIN_TYPE_FACEBOOK = "FACEBOOK";	// 臉書登入
    public static final String	LOGIN_TYPE_TWITTER = "TWITTER";		// 推特登入
    public static final String LOGIN_TYPE_LINE = "LINE";            // Line登入
    public static final String LOGIN_TYPE_INSTAGRAM = "INSTAGRAM"; // Instagram登入
    public static final String LOGIN_TYPE_KAKAO = "KAKAO";          // Kakao登入
    public static final String LOGIN_TYPE_WECHAT = "LOGIN_TYPE_WECHAT";    // Wechat登入

    public static Map<String, Integer> sLoginTypMap = new HashMap<String, Integer>();
    /**
     * Restored from storage in setup and overwritten by each login method before its outcome is
     * known.
     */
    private static String sLoginType = LOGIN_TYPE_NOT;  // 目前登入的類型

    /**
     * Storage key for the login-type string; written on anonymous success, by
     * resetFaceBookUserData and by SdkBaseManager's four-argument loginSuccess, and read back in
     * setup.
     */
    public static String USER_DATA_LOGIN_TYPE = "USER_DATA_LOGIN_TYPE";

    /**
     * Set only by setup (true when a provider type was saved) and resetFaceBookUserData; it
     * decides whether the auth listener falls back to anonymous sign-in, and isLogin returns it
     * when no manager is selected.
     */
    private static volatile boolean sIsLogin = false;  // 是否登入
    private static FirebaseAuth.AuthStateListener sAuthListener;
    private static FirebaseAuth.IdTokenListener sIdTokenListener;
    /**
     * Latest ID token of the current user, written from an async completion callback and set to
     * null when no user is signed in; volatile so callers of getIDToken on another thread see the
     * newest write.
     */
    private static volatile String sIdToken;
    /**
     * Cleared after one anonymous attempt so repeated auth-state events do not start more
     * anonymous sign-ins; set back to true once a saved login is seen.
     */
    private static boolean tryLoginAnonymously = true;

    private static LoginManager sInstance = null;
    /**
     * Manager of the current or last chosen provider; null until a login method or setup picks
     * one, and the getters below fall back to defaults while it is null.
     */
    private static SdkBaseManager mSdkMng = null;
    /**
     * The one loading dialog; non-null means it is showing, and hideLoadingDialog sets it back to
     * null.
     */
    private static LoadingDialog sLoadingDialog;

    /**
     * Lazily creates the singleton and, only on that first call, fills sLoginTypMap, so
     * getLoginType needs this to have run once.
     */
    public static LoginManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LoginManager();

            // For example, a saved type of KAKAO makes getLoginType return 6.
            sLoginTypMap.put(LOGIN_TYPE_NOT, 0);
            sLoginTypMap.put(LOGIN_TYPE_ANONYMOUSLY, 1);
            sLoginTypMap.put(LOGIN_TYPE_FACEBOOK, 2);
            sLoginTypMap.put(LOGIN_TYPE_TWITTER, 3);
            sLoginTypMap.put(LOGIN_TYPE_LINE, 4);
            sLoginTypMap.put(LOGIN_TYPE_INSTAGRAM, 5);
            sLoginTypMap.put(LOGIN_TYPE_KAKAO, 6);
            sLoginTypMap.put(LOGIN_TYPE_WECHAT, 7);
        }

        return sInstance;
    }

    /**
     * The type is set to anonymous before the sign-in result is known; the sign-in starts on the
     * UI thread and its completion listener handles the outcome.
     */
    public static void loginAnonymously(int callback)
    {
        Log.d(TAG, "loginAnonymously");
        sLoginType = LOGIN_TYPE_ANONYMOUSLY;

        Cocos2dxHelper.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {

                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful())
                            {
                                Log.d(TAG, "loginAnonymously Success " );
                                // setup has no case for this value, so on the next start it still
                                // counts as not logged in and the anonymous fallback can run
                                // again.
                                Cocos2dxHelper.setStringForKey(USER_DATA_LOGIN_TYPE,LOGIN_TYPE_ANONYMOUSLY);
                                String uid = task.getResult().getUser().getUid();
                                String udid = DeviceUtils.getUDID();
                                // 把欲新增的欄位與值寫成 Map幫整個 Document 新增欄位
                                Map<String,Object> data = new HashMap<String,Object>();
                                data.put("cur_device", udid);
                                // The user document gets only cur_device, set to this device's
                                // UDID; the final argument 0 is passed through to
                                // FirestoreHelper.setDoc.
                                FirestoreHelper.setDoc("users/" + uid,JsonComposer.compose(data), 0);
                                Map<String,Object> branchData = new HashMap<String,Object>();


                                // Merges an empty field map into the per-device document under the
                                // user, keyed by the same UDID; the completion runnable does
                                // nothing.
                                FirestoreHelper.mergeDoc("users/" + uid + "/branches/" + udid,branchData, new Runnable() {
                                    public void run()
                                    {
                                    }
                                });
                            }
                            else
                            {
                                // On failure nothing is stored, though sLoginType has already been
                                // changed to anonymous.
                                Log.e(TAG, "loginAnonymously Failure " + task.getException());
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.e(TAG, "loginAnonymously Failure", e);
                }
            }
        });
    }

    /**
     * Each provider login follows the same steps: show the dialog, record the type, take the
     * manager singleton, bind it to the current activity with initSdk, then pass it the Lua
     * callback; the outcome arrives later through the manager and onActivityResult.
     */
    public static void loginFacebook(int callback)
    {
        Log.d(TAG, "loginFacebook");
        showLoadingDialog();

        sLoginType = LOGIN_TYPE_FACEBOOK;
        mSdkMng = FacebookSdkManager.getInstance();
        mSdkMng.initSdk(Cocos2dxHelper.getActivity());
        mSdkMng.login(callback);
    }

    public static void loginTwitter(int callback)
    {
        Log.d(TAG, "loginTwitter");
        showLoadingDialog();

        sLoginType = LOGIN_TYPE_TWITTER;
        mSdkMng = TwitterSdkManager.getInstance();
        mSdkMng.initSdk(Cocos2dxHelper.getActivity());
        mSdkMng.login(callback);
    }

    /**
     * Same steps as the other providers, except that no loading dialog is shown.
     */
    public static void loginLine(int callback)
    {
        Log.d(TAG, "loginLine");

        sLoginType = LOGIN_TYPE_LINE;
        mSdkMng = LineSdkManager.getInstance();
        mSdkMng.initSdk(Cocos2dxHelper.getActivity());
        mSdkMng.login(callback);
    }

    public static void loginKakao(int callback)
    {
        Log.d(TAG, "loginKakao");
        showLoadingDialog();

        sLoginType = LOGIN_TYPE_KAKAO;
        mSdkMng = KakaoSdkManager.getInstance();
        mSdkMng.initSdk(Cocos2dxHelper.getActivity());
        mSdkMng.login(callback);
    }

    public static void loginInstagram(int callback)
    {
        Log.d(TAG, "loginInstagram");
        showLoadingDialog();

        sLoginType = LOGIN_TYPE_INSTAGRAM;
        mSdkMng = InstagramSdkManager.getInstance();
        mSdkMng.initSdk(Cocos2dxHelper.getActivity());
        mSdkMng.login(callback);
    }

    public static void loginWechat(int callback)
    {
        Log.d(TAG, "loginWechat");
        showLoadingDialog();

        sLoginType = LOGIN_TYPE_WECHAT;
        mSdkMng = WechatSdkManager.getInstance();
        mSdkMng.initSdk(Cocos2dxHelper.getActivity());
        mSdkMng.login(callback);
    }

    /**
     * Saves the same WECHAT type and manager as loginWechat but starts the flow through loginCN,
     * so after a restart setup cannot tell the two apart.
     */
    public static void loginWechatCN(int callback)
    {
        Log.d(TAG, "loginWechatCN");
        showLoadingDialog();

        sLoginType = LOGIN_TYPE_WECHAT;
        mSdkMng = WechatSdkManager.getInstance();
        mSdkMng.initSdk(Cocos2dxHelper.getActivity());
        ( (WechatSdkManager )mSdkMng ).loginCN(callback);
    }

    /**
     * Only the provider manager is asked to log out; with no manager this does nothing, and
     * sLoginType and the stored type are left unchanged.
     */
    public static void logout()
    {
        if (mSdkMng != null)
            mSdkMng.logout();
    }

    /**
     * The manager's flag takes priority; sIsLogin answers only while no manager has been chosen.
     */
    public static boolean isLogin()
    {
        if (mSdkMng != null)
            return mSdkMng.isLogin();
        else
            return sIsLogin;
    }

    /**
     * Looks up the numeric code of the current type, for example TWITTER gives 3.
     */
    public static int getLoginType()
    {
        return sLoginTypMap.get(sLoginType);
    }

    /**
     * These profile getters return "" when no manager is chosen; with a manager they return its
     * stored value, which is null if nothing has been saved yet.
     */
    public static String getGender()
    {
        if (mSdkMng != null)
            return mSdkMng.getGender();
        else
            return "";
    }

    public static String get3rdUserId()
    {
        if (mSdkMng != null)
            return mSdkMng.getUid();
        else
            return "";
    }

    public static String get3rdUserName()
    {
        if (mSdkMng != null)
            return mSdkMng.getNickname();
        else
            return "";
    }

    public static String get3rdPhotoUrl()
    {
        if (mSdkMng != null)
            return mSdkMng.getAvatar();
        else
            return "";
    }

    /**
     * Priority order: the current Firebase user's uid, then the manager's stored uid, then the
     * device UDID; with no Firebase user and no manager the result is the UDID.
     */
    public static String getUserId()
    {
        String udid = DeviceUtils.getUDID();
        String uid = (mSdkMng != null) ? mSdkMng.getUid() : udid;
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : uid;
    }

    /**
     * Null until the token listener has fetched a token, and again after sign-out.
     */
    public static String getIDToken()
    {
        return sIdToken;
    }

    public void setup()
    {
        // Registers this instance so activity results reach the active provider manager through
        // onActivityResult.
        Cocos2dxHelper.addOnActivityResultListener(this);

        sLoginType = Cocos2dxHelper.getStringForKey(USER_DATA_LOGIN_TYPE,LOGIN_TYPE_NOT);
        // Assumed logged in first; the default branch clears it for NOT, ANONYMOUSLY or any
        // unrecognised saved value.
        sIsLogin = true;
        Log.d(TAG, "setup sLoginType = " + sLoginType);
        switch (sLoginType)
        {
            case LOGIN_TYPE_FACEBOOK:
                mSdkMng = FacebookSdkManager.getInstance();
                break;


            case LOGIN_TYPE_TWITTER:
                mSdkMng = TwitterSdkManager.getInstance();
                break;

            case LOGIN_TYPE_LINE:
                mSdkMng = LineSdkManager.getInstance();
                break;

            case LOGIN_TYPE_INSTAGRAM:
                mSdkMng = InstagramSdkManager.getInstance();
                break;

            case LOGIN_TYPE_KAKAO:
                mSdkMng = KakaoSdkManager.getInstance();
                break;

            case LOGIN_TYPE_WECHAT:
                mSdkMng = WechatSdkManager.getInstance();
                break;

            default:
                sIsLogin = false;
        }

        // Built here but only takes effect once onStart registers it with FirebaseAuth.
        sAuthListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                Log.d(TAG, "onAuthStateChanged");

                Log.d(TAG,"onAuthStateChanged sIsLogin is " + sIsLogin );
                // Without a saved provider login, anonymous sign-in is tried once;
                // tryLoginAnonymously keeps later events from repeating it.
                if (!sIsLogin)
                {
                    // 使用匿名登入
                    if (tryLoginAnonymously)
                    {
                        loginAnonymously(0);
                        tryLoginAnonymously = false;
                    }
                }
                else
                {
                    tryLoginAnonymously = true;

                    // Only Facebook and Twitter receive the Firebase user here. The other managers
                    // only get their login flag set, which follows whether a user is signed in.
                    if (mSdkMng != null)
                    {
                        mSdkMng.setIsLogin(auth.getCurrentUser() != null);

                        FirebaseUser user = auth.getCurrentUser();
                        Log.d(TAG,"onAuthStateChanged sLoginType is " + sLoginType );
                        if (sLoginType.equals(LOGIN_TYPE_FACEBOOK) || sLoginType.equals(LOGIN_TYPE_TWITTER))
                        {
                            mSdkMng.setUserData(user);
                        }
                    }
                }
            }
        };

        // Asks for the token without forcing a refresh, so a cached token can come back; the
        // result arrives asynchronously, so sIdToken can briefly hold the previous value.
        sIdTokenListener = new FirebaseAuth.IdTokenListener()
        {
            @Override
            public void onIdTokenChanged(FirebaseAuth auth) {
                Log.d(TAG, "onIdTokenChanged");

                FirebaseUser user = auth.getCurrentUser();
                if (user != null)
                {
                    try
                    {
                        user.getIdToken(false)
                                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    public void onComplete(Task<GetTokenResult> task)
                                    {
                                        if (task.isSuccessful())
                                        {
                                            sIdToken = task.getResult().getToken();
                                            Log.d(TAG,"onIdTokenChanged sIdToken updated");
                                        }
                                    }
                                });
                    }
                    catch (Exception e)
                    {
                        // This catch covers only exceptions thrown while starting the request; a
                        // task that fails later leaves the previous token in place.
                        Log.e(TAG,"onIdTokenChanged error",e);
                        sIdToken = null;
                    }

                    Log.d(TAG, "firebase uid = " + user.getUid());
                }
                else
                {
                    sIdToken = null;
                    Log.d(TAG,"onIdTokenChanged sIdToken is null");
                }
            }
        };
    }

    /**
     * Registers only the listeners setup has built; before setup both are null and nothing is
     * added.
     */
    public static void onStart()
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (sAuthListener != null)
            auth.addAuthStateListener(sAuthListener);

        if (sIdTokenListener != null)
            auth.addIdTokenListener(sIdTokenListener);
    }

    /**
     * Counterpart of onStart, removing the same listener objects.
     */
    public static void onStop()
    {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (sAuthListener != null)
            auth.removeAuthStateListener(sAuthListener);

        if (sIdTokenListener != null)
            auth.removeIdTokenListener(sIdTokenListener);
    }

    /**
     * Every result goes to the current manager whatever its requestCode; a cancelled result also
     * closes the dialog because no login outcome follows, and true is returned in every case.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mSdkMng != null)
        {
            mSdkMng.onActivityResult(requestCode, resultCode, data);
            Log.d(TAG,"onActivityResult " + requestCode + " " + resultCode);

            if (resultCode == Activity.RESULT_CANCELED)
                hideLoadingDialog();
        }

        return true;
    }

    /**
     * The dialog is created on the UI thread; the null check there prevents a second dialog, and a
     * finishing activity gets none.
     */
    public static void showLoadingDialog()
    {
        final Activity activity = Cocos2dxHelper.getActivity();
        if (activity == null)
        {
            Log.e(TAG,"activity is null");
            return;
        }

        Cocos2dxHelper.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (sLoadingDialog == null && !activity.isFinishing())
                {
                    sLoadingDialog = new LoadingDialog(activity);
                    sLoadingDialog.show();
                }
            }
        });
    }

    /**
     * Unlike showLoadingDialog this runs on the calling thread; a dismiss error is logged and the
     * reference is still cleared so a later show can create a new dialog.
     */
    public static void hideLoadingDialog()
    {
        Activity activity = Cocos2dxHelper.getActivity();
        if (activity == null)
        {
            Log.e(TAG,"activity is null");
            return;
        }

        if (sLoadingDialog != null)
        {
            try
            {
                sLoadingDialog.dismiss();
            }
            catch (Exception ex)
            {
                Log.e(TAG,"hideLoadingDialog Exception",ex);
            }
            sLoadingDialog = null;
        }
    }

    /**
     * Scans the current Firebase user's provider entries for "facebook.com" and returns that
     * entry's uid, or "" when no such entry exists.
     */
    public static String getFaceBookUserId()
    {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        for (UserInfo user : firebaseUser.getProviderData())
        {
            if (user.getProviderId().equals("facebook.com"))
                return user.getUid();
        }

        return "";
    }

    /**
     * Marks the app as logged in through Facebook, saves that type and passes the current Firebase
     * user to the Facebook manager; sLoginType itself is not changed here.
     */
    public static void resetFaceBookUserData()
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        sIsLogin = true;
        Cocos2dxHelper.setStringForKey(USER_DATA_LOGIN_TYPE, LOGIN_TYPE_FACEBOOK);
        mSdkMng = FacebookSdkManager.getInstance();
        mSdkMng.setUserData(user);
    }
}
