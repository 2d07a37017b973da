/*
 * Drives LoginManager through an AppActivity whose onCreate runs setup and whose onStart runs
 * LoginManager.onStart, against StubServers. Each sign-in screen is answered by delivering a
 * result to the intent started for result, and WeChat answers are delivered by creating
 * WXEntryActivity with an intent built by wechatAnswer. Success is seen as a LuaBridge log line
 * for the callback id; failure shows up as the login_error toast, a closed loading dialog and no
 * such line. Firestore documents are read from the instance's mDocuments field, and every
 * singleton is cleared before each test so that no sign-in state carries over.
 */
package com.lansaren.piano.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lansaren.piano.DeviceUtils;
import com.lansaren.piano.net.NetworkSingleton;
import com.redgame.piano.gogo.R;
import com.redgame.piano.gogo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servers.WechatServer;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    AppActivity app;

    @Before
    public void reset() throws Exception {
        servers.StubServers.start();
        // The Firebase, network and per-provider singletons are static, so clearing them makes
        // each test build fresh instances.
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FirebaseFirestore.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NetworkSingleton.class, "sInstance", null);
        for (Class<?> c : new Class<?>[]{FacebookSdkManager.class, TwitterSdkManager.class, LineSdkManager.class,
                KakaoSdkManager.class, InstagramSdkManager.class, WechatSdkManager.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        // With no manager chosen, start() picks one from the stored login type, as
        // storedLoginTypeRestoresItsManager relies on.
        ReflectionHelpers.setStaticField(LoginManager.class, "mSdkMng", null);
        ReflectionHelpers.setStaticField(LoginManager.class, "sLoadingDialog", null);
        // Set to true so that start() signs in anonymously, which most tests use as the current
        // user.
        ReflectionHelpers.setStaticField(LoginManager.class, "tryLoginAnonymously", true);
    }

    void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Idling runs the sign-in work posted during start before any assertion is made.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the sign-in started answers with this result. */
    Intent answer(int resultCode, Intent data) {
        // Takes the next intent started for a result, delivers the given answer to it, idles so
        // the result is handled, and returns the intent so the caller can inspect what was asked
        // for.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    static boolean luaCalled(int id) {
        // The trailing space after the id keeps id 1 from matching a line for id 11.
        return ShadowLog.getLogsForTag("LuaBridge").stream()
                .anyMatch(l -> l.msg.startsWith("callLuaFunctionWithString id=" + id + " "));
    }

    static boolean dialogShown() {
        // The loading dialog counts as shown only while the static field is non-null.
        return ReflectionHelpers.getStaticField(LoginManager.class, "sLoadingDialog") != null;
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** A cancel or error closes the dialog, shows login_error and calls no callback. */
    void assertFailed(int callback) {
        assertFalse(dialogShown());
        assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(luaCalled(callback));
        // The toast is reset so that a later check cannot pass on a toast left over from this
        // failure.
        ShadowToast.reset();
    }

    static Map<String, Object> doc(String path) {
        // Documents are kept in a map keyed by path, such as users/<uid>/branches/<udid>.
        Map<String, Map<String, Object>> docs =
                ReflectionHelpers.getField(FirebaseFirestore.getInstance(), "mDocuments");
        return docs.get(path);
    }

    /**
     * The granted permissions are passed as varargs, so a test can leave out email to see the
     * request asked again.
     */
    static Intent facebook(String... granted) {
        return new Intent().putExtra("access_token", "fbtoken").putExtra("id", "fb1").putExtra("name", "Ann")
                .putExtra("picture", "http://127.0.0.1/fb1.png").putExtra("gender", "female")
                .putExtra("granted_permissions", granted);
    }

    @Test
    public void startSignsInAnonymouslyOnceAndWritesTheUser() {
        start();
        String uid = uid();
        String udid = DeviceUtils.getUDID();
        // Exactly one anonymous sign-in happens at start, even though setup and onStart both run.
        assertEquals(1, ShadowLog.getLogsForTag("LoginManager").stream()
                .filter(l -> l.msg.equals("loginAnonymously")).count());
        // The user document records the device UDID as cur_device, and a branches subdocument is
        // kept under that UDID.
        assertEquals(udid, doc("users/" + uid).get("cur_device"));
        assertNotNull(doc("users/" + uid + "/branches/" + udid));
        assertEquals(1, LoginManager.getLoginType());
        assertEquals(uid, LoginManager.getUserId());
        assertNotNull(LoginManager.getIDToken());

        // A further anonymous sign-in keeps the same Firebase user and stores the type as
        // "ANONYMOUSLY".
        LoginManager.loginAnonymously(5);
        idle();
        assertEquals(uid, uid());
        assertEquals("ANONYMOUSLY", Cocos2dxHelper.getStringForKey(LoginManager.USER_DATA_LOGIN_TYPE, null));
    }

    @Test
    public void storedLoginTypeRestoresItsManager() {
        // The stored type is written before start, so setup restores the Twitter manager and its
        // user id t1 without signing in to Firebase.
        RuntimeEnvironment.getApplication().getSharedPreferences(Cocos2dxHelper.PREFS_NAME, 0).edit()
                .putString(LoginManager.USER_DATA_LOGIN_TYPE, "TWITTER").putString("USER_DATA_TWITTER_UID", "t1").commit();
        start();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(3, LoginManager.getLoginType());
        assertFalse(LoginManager.isLogin()); // no Firebase user
        assertEquals("t1", LoginManager.get3rdUserId());
        // With no Firebase user, getUserId falls back to the third-party id.
        assertEquals("t1", LoginManager.getUserId());
    }

    @Test
    public void facebookLinksToTheCurrentUser() {
        start();
        String uid = uid();
        LoginManager.loginFacebook(7);
        // The loading dialog stays up while the sign-in screen is open.
        assertTrue(dialogShown());
        answer(Activity.RESULT_OK, facebook("email", "public_profile", "user_friends"));
        assertTrue(luaCalled(7));
        assertFalse(dialogShown());
        assertEquals(2, LoginManager.getLoginType());
        assertEquals("FACEBOOK", Cocos2dxHelper.getStringForKey(LoginManager.USER_DATA_LOGIN_TYPE, null));
        // Facebook is linked to the anonymous user, so the Firebase uid does not change while the
        // type becomes 2.
        assertEquals(uid, LoginManager.getUserId());
        assertEquals("fb1", LoginManager.get3rdUserId());
        assertEquals("fb1", LoginManager.getFaceBookUserId());
        assertEquals("Ann", LoginManager.get3rdUserName());
        // The photo url gains "?height=200", unlike the Twitter url below, which is kept as given.
        assertEquals("http://127.0.0.1/fb1.png?height=200", LoginManager.get3rdPhotoUrl());
        assertEquals("female", LoginManager.getGender());
    }

    @Test
    public void facebookAsksAgainWhenDeclinedAndSignsInWhenLinkFails() {
        start();
        String owner = uid();
        LoginManager.loginFacebook(1);
        answer(Activity.RESULT_OK, facebook("email", "public_profile"));
        // Logout signs out of Firebase, so no user remains.
        LoginManager.logout();
        idle();
        assertFalse(LoginManager.isLogin());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A new anonymous sign-in gives a different uid from owner, whose account is already
        // linked to fb1.
        LoginManager.loginAnonymously(0);
        idle();
        assertFalse(owner.equals(uid()));
        LoginManager.loginFacebook(2);
        // Without email granted, no callback is made and the same screen is started again asking
        // for email and public_profile.
        answer(Activity.RESULT_OK, facebook("public_profile"));
        assertFalse(luaCalled(2));
        Intent again = answer(Activity.RESULT_OK, facebook("email", "public_profile"));
        assertEquals(Arrays.asList("email", "public_profile"), again.getStringArrayListExtra("permissions"));
        assertTrue(luaCalled(2));
        // Linking fb1 to the new user fails because owner already holds it, so Facebook signs in
        // directly and the user id becomes owner.
        assertEquals(owner, LoginManager.getUserId());

        LoginManager.resetFaceBookUserData();
        assertEquals("fb1", LoginManager.get3rdUserId());
    }

    @Test
    public void facebookCancelAndError() {
        start();
        LoginManager.loginFacebook(3);
        // A cancel and an "error" extra on an OK result both count as a failure.
        answer(Activity.RESULT_CANCELED, null);
        assertFailed(3);
        LoginManager.loginFacebook(3);
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        assertFailed(3);
    }

    @Test
    public void twitterCancelThenLinks() {
        start();
        String uid = uid();
        LoginManager.loginTwitter(8);
        answer(Activity.RESULT_CANCELED, null);
        assertFailed(8);

        LoginManager.loginTwitter(9);
        // Twitter sends its token pair as tk and ts, together with user_id, name and picture.
        answer(Activity.RESULT_OK, new Intent().putExtra("tk", "tt").putExtra("ts", "ss").putExtra("user_id", "tw1")
                .putExtra("name", "Bo").putExtra("picture", "http://127.0.0.1/tw1.png"));
        assertTrue(luaCalled(9));
        // Type 3, and the Firebase uid is kept because the account is linked.
        assertEquals(3, LoginManager.getLoginType());
        assertEquals(uid, LoginManager.getUserId());
        assertEquals("tw1", LoginManager.get3rdUserId());
        assertEquals("Bo", LoginManager.get3rdUserName());
        assertEquals("http://127.0.0.1/tw1.png", LoginManager.get3rdPhotoUrl());
    }

    /** LINE, Kakao and Instagram: an error or cancel, then a sign-in, then logout. */
    @Test
    public void lineKakaoAndInstagram() {
        start();
        Runnable[] logins = {() -> LoginManager.loginLine(11), () -> LoginManager.loginKakao(12),
                () -> LoginManager.loginInstagram(13)};
        // Each provider uses its own extra names for the user id, display name and picture.
        Intent[] oks = {
                new Intent().putExtra("access_token", "a").putExtra("user_id", "L1").putExtra("display_name", "Li")
                        .putExtra("picture_url", "http://127.0.0.1/L1.png"),
                new Intent().putExtra("access_token", "a").putExtra("id", "K1").putExtra("nickname", "Ki")
                        .putExtra("profile_image", "http://127.0.0.1/K1.png"),
                new Intent().putExtra("access_token", "a").putExtra("id", "I1").putExtra("username", "Ig")
                        .putExtra("profile_picture", "http://127.0.0.1/I1.png")};
        String[] ids = {"L1", "K1", "I1"};
        int[] types = {4, 6, 5};
        for (int i = 0; i < 3; i++) {
            logins[i].run();
            // An error answer, then a cancel, each fail on their own before the successful
            // sign-in.
            answer(Activity.RESULT_OK, new Intent().putExtra("error", "e"));
            assertFailed(11 + i);
            logins[i].run();
            answer(Activity.RESULT_CANCELED, null);
            assertFailed(11 + i);

            logins[i].run();
            answer(Activity.RESULT_OK, oks[i]);
            assertTrue(luaCalled(11 + i));
            assertFalse(dialogShown());
            assertEquals(types[i], LoginManager.getLoginType());
            assertTrue(LoginManager.isLogin());
            assertEquals(ids[i], LoginManager.get3rdUserId());
            assertEquals("http://127.0.0.1/" + ids[i] + ".png", LoginManager.get3rdPhotoUrl());
            // Logout after each provider so the next one starts signed out.
            LoginManager.logout();
            idle();
            assertFalse(LoginManager.isLogin());
        }
    }

    /** WeChat's answer to the auth request, as the WeChat SDK hands it to WXEntryActivity. */
    static Intent wechatAnswer(String code, int errCode) {
        // Builds a SendAuth response with the given code and error code; the tests use 0 for
        // success and -2 for a sign-in cancelled in WeChat.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "piano_wechat_login";
        resp.errCode = errCode;
        return wechatAnswer(resp);
    }

    /** A WeChat answer, as the WeChat SDK hands it to WXEntryActivity. */
    public static Intent wechatAnswer(BaseResp resp) {
        Bundle extras = new Bundle();
        // The response writes its own fields into the bundle, which becomes the intent's extras.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx0000000000000000";
        // The remaining extras make up the message envelope that WXEntryActivity reads, with the
        // command type taken from the response.
        return new Intent().putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep (about 5 seconds), idling the main looper, then
        // asserts the condition.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void wechatFreshThenCachedTokensAndRetryAfterCancel() throws Exception {
        start();
        // The code c1 resolves to open id o1, name Wei, sex 1 and a photo url.
        WechatServer.addUser("c1", "o1", "Wei", 1, "http://127.0.0.1/o1.png");
        LoginManager.loginWechat(21);
        idle();
        // WeChat is not installed at first, so the escaped toast text appears instead of WeChat
        // opening.
        assertEquals("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\u5e94\u7528", ShadowToast.getTextOfLatestToast());
        // Delivering the success answer still completes the sign-in, which runs over the network
        // in the background, hence waitFor.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("c1", 0)).create();
        waitFor(() -> luaCalled(21));
        assertEquals(7, LoginManager.getLoginType());
        // Type 7, and the user id is the open id prefixed with "wechat:".
        assertEquals("wechat:o1", LoginManager.getUserId());
        assertEquals("wechat:o1", LoginManager.get3rdUserId());
        assertEquals("Wei", LoginManager.get3rdUserName());

        // loginWechatCN completes from the cached WeChat tokens without a new answer, and reports
        // the bare open id o1 rather than the prefixed one.
        LoginManager.loginWechatCN(22);
        waitFor(() -> luaCalled(22));
        assertEquals("o1", LoginManager.get3rdUserId());
        // Sex 1 from the server becomes "male".
        assertEquals("male", LoginManager.getGender());
        assertEquals("http://127.0.0.1/o1.png", LoginManager.get3rdPhotoUrl());

        ShadowToast.reset();
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("c1", -2)).create();
        // A cancel that arrives with no sign-in waiting shows the error toast; callback 0 is
        // asserted uncalled.
        assertFailed(0);

        // With WeChat installed, a sign-in cancelled in WeChat can be tried again.
        PackageInfo wechatApp = new PackageInfo();
        // With the package installed and a fresh API object, WeChat counts as available, so
        // sign-in starts an activity in the com.tencent.mm package.
        wechatApp.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechatApp);
        ReflectionHelpers.setField(WechatSdkManager.getInstance(), "iwxapi",
                WXAPIFactory.createWXAPI(app, app.getString(R.string.wechat_app_id), false));
        LoginManager.logout();
        LoginManager.loginWechat(24);
        idle();
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("c1", -2)).create();
        // Cancelling in WeChat fails this attempt and leaves the next one free to start.
        assertFailed(24);
        // A new code for the same open id lets the retry succeed.
        WechatServer.addUser("c2", "o1", "Wei", 1, "http://127.0.0.1/o1.png");
        LoginManager.loginWechat(25);
        idle();
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("c2", 0)).create();
        waitFor(() -> luaCalled(25));
        assertFalse(dialogShown());

        // WeChat cannot be opened, so the request is not sent.
        LoginManager.logout();
        // With checkActivities on, WeChat cannot be started, so the sign-in fails at once without
        // sending a request.
        shadowOf(app.getApplication()).checkActivities(true);
        LoginManager.loginWechat(27);
        idle();
        assertFailed(27);
    }

    @Test
    public void wechatServerAnswerWithoutFirebaseToken() throws Exception {
        start();
        WechatSdkManager wechat = WechatSdkManager.getInstance();
        // A cached token and open id make loginWechat skip WeChat and ask the server directly.
        wechat.setAccessToken("stale");
        wechat.setOpenId("o2");
        LoginManager.loginWechat(23);
        // The server does not accept the stale token, so both cached values are cleared to empty
        // strings and the sign-in fails.
        waitFor(() -> "".equals(wechat.getAccessToken()));
        assertFailed(23);
        assertEquals("", wechat.getOpenId());

        // Offline: each sign-in fails and the next one is tried; the cached token stays.
        RequestQueue offline = new RequestQueue(new NoCache(), request -> { throw new NoConnectionError(); });
        // The queue built above fails every request with NoConnectionError; it is started and put
        // into NetworkSingleton so that every sign-in request goes through it.
        offline.start();
        ReflectionHelpers.setField(NetworkSingleton.getInstance(app), "mRequestQueue", offline);
        wechat.setAccessToken("t3");
        wechat.setOpenId("o3");
        LoginManager.loginWechat(26);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFailed(26);
        LoginManager.loginWechatCN(28);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFailed(28);
        // Unlike the rejected token above, a connection failure keeps the cached token.
        assertEquals("t3", wechat.getAccessToken());
    }
}
