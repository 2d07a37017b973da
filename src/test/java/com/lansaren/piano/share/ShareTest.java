/*
 * Checks how EyuShareHelper hands a link to each share type and how it reports the outcome to the
 * game. Each report is caught as a LuaBridge log line calling onShareResult with a type and status
 * JSON. install registers packages in the shadow package manager so that the helper's
 * installed-app checks succeed. lua idles the main looper, collects the reports and clears the
 * log, so each call returns only the results since the previous one. Types 1 and 7 open a share
 * screen for a result behind a loading dialog; text types send at once; the chat SDK's answers
 * arrive through WXEntryActivity.
 */
package com.lansaren.piano.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.lansaren.piano.login.LoginManagerTest;
import com.redgame.piano.gogo.R;
import com.redgame.piano.gogo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String URL = "http://127.0.0.1/song/1";
    private AppActivity app;

    @Before
    public void startApp() {
        // The loading dialog is kept in a static field, so one left by an earlier test would
        // otherwise still be there.
        ReflectionHelpers.setStaticField(EyuShareHelper.class, "sLoadingDialog", null);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Clears the logs written during startup so that lua sees only share results.
        ShadowLog.clear();
    }

    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** What the game's onShareResult received, after the posted work has run. */
    private List<String> lua() {
        // Results are posted to the main looper, so it must run before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LuaBridge")) {
            calls.add(item.msg.replace("callLuaGlobalFunctionWithString name=onShareResult value=", ""));
        }
        // Clearing here means each lua call returns only the reports since the previous call.
        ShadowLog.clear();
        return calls;
    }

    /**
     * Builds the exact JSON that onShareResult receives, for example
     * {"type":1,"status":"success"}.
     */
    private static String result(int type, String status) {
        return "{\"type\":" + type + ",\"status\":\"" + status + "\"}";
    }

    /** Shares to Facebook (1) or Messenger (7), and answers the share screen with resultCode/data. */
    private List<String> shareThroughDialog(int type, String packageName, int resultCode, Intent data) {
        EyuShareHelper.shareLink(type, URL);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog stays up while the share screen is open and must be gone once the
        // result is delivered.
        assertTrue(loading.isShowing());
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(packageName, screen.intent.getPackage());
        assertEquals(URL, screen.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(app).receiveResult(screen.intent, resultCode, data);
        assertFalse(loading.isShowing());
        return lua();
    }

    @Test
    public void facebookShareReportsSuccessCancelAndError() {
        install("com.facebook.katana");
        // With a postId the outcome is success, with no data it is cancel, and with an error extra
        // it is error even though the result code is the same cancel.
        assertEquals(List.of(result(1, "success")), shareThroughDialog(1, "com.facebook.katana",
                Activity.RESULT_OK, new Intent().putExtra("postId", "p1")));
        assertEquals(List.of(result(1, "cancel")), shareThroughDialog(1, "com.facebook.katana",
                Activity.RESULT_CANCELED, null));
        assertEquals(List.of(result(1, "error")), shareThroughDialog(1, "com.facebook.katana",
                Activity.RESULT_CANCELED, new Intent().putExtra("error", "network")));
    }

    @Test
    public void messengerShareReportsItsOwnType() {
        // Type 7 reports success on RESULT_OK with an empty Intent, so it needs no postId.
        install("com.facebook.katana", "com.facebook.orca");
        assertEquals(List.of(result(7, "success")), shareThroughDialog(7, "com.facebook.orca",
                Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void facebookDialogThatCannotShowReportsErrorAtOnce() {
        // With only com.facebook.orca installed, types 1 and 7 both report error at once, with no
        // dialog and no activity started; type 7 succeeds above only when both packages are
        // installed.
        install("com.facebook.orca");
        EyuShareHelper.shareLink(1, URL);
        EyuShareHelper.shareLink(7, URL);
        assertEquals(List.of(result(1, "error"), result(7, "error")), lua());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void textSharesGoToTheirAppAndReportSuccess() {
        install("com.twitter.android", "jp.naver.line.android", "com.kakao.talk");
        // Indexed by share type; types 2, 3 and 5 each go to their package and report success as
        // soon as the send starts.
        String[] packages = {null, null, "com.twitter.android", "jp.naver.line.android", null, "com.kakao.talk"};
        for (int type : new int[] {2, 3, 5}) {
            EyuShareHelper.shareLink(type, URL);
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[type], sent.getPackage());
            assertEquals(URL, sent.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(List.of(result(type, "success")), lua());
        }
    }

    @Test
    public void instagramSharesTheResultImageThroughTheFileProvider() {
        install("com.instagram.android");
        EyuShareHelper.shareLink(4, URL);
        // Type 4 wraps its send in a chooser, so the real share intent is read from EXTRA_INTENT,
        // and it shares a file through a content URI with a read grant.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(Uri.parse("content://com.redgame.piano.gogo.fileprovider/files/play_result_share.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(List.of(result(4, "success")), lua());
    }

    @Test
    public void kakaoStoryPostsTheLink() {
        EyuShareHelper.shareLink(6, URL);
        assertEquals(List.of(result(6, "success")), lua());
        // With no app installed, type 6 reports success for a link, but an empty link reports
        // nothing.
        EyuShareHelper.shareLink(6, "");
        assertEquals(List.of(), lua());
    }

    @Test
    public void wechatSendsAWebPageToChatOrTimelineAndReportsTheAnswer() throws Exception {
        install("com.tencent.mm");
        // Writes an 8×8 PNG thumbnail so the thumb data extra is non-empty.
        File thumb = new File(app.getFilesDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int scene = 0; scene < 2; scene++) {
            if (scene == 0) {
                EyuShareHelper.shareToWechatFriend("Title", "Desc", URL, thumb.getPath());
            } else {
                EyuShareHelper.shareToWechatTimeline("Title", "Desc", URL, thumb.getPath());
            }
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
            assertEquals("Title", sent.getStringExtra("_wxobject_title"));
            assertEquals("Desc", sent.getStringExtra("_wxobject_description"));
            assertEquals(URL, sent.getStringExtra("_wxwebpageobject_webpageUrl"));
            assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata").length > 0);
            // Scene 0 sends to a chat and scene 1 to the timeline; they report as types 8 and 9.
            assertEquals(scene, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            wechatAnswers(scene == 0 ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
        }
        // This third answer comes with no new share and is reported as type 9, the type of the
        // last share sent.
        wechatAnswers(BaseResp.ErrCode.ERR_SENT_FAILED);
        assertEquals(List.of(result(8, "success"), result(9, "cancel"), result(9, "error")), lua());
    }

    private void wechatAnswers(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        // The SDK answer is delivered through WXEntryActivity, using the Intent that
        // LoginManagerTest builds for an answer.
        Robolectric.buildActivity(WXEntryActivity.class, LoginManagerTest.wechatAnswer(resp)).create();
    }

    @Test
    public void missingAppOnlyToastsAndUnknownTypeDoesNothing() {
        // With no apps installed, each of these five types and the chat share only toast. That
        // makes 6 toasts, and no result is sent to the game, as the empty lua at the end confirms.
        for (int type : new int[] {2, 3, 4, 5, 7}) {
            EyuShareHelper.shareLink(type, URL);
        }
        EyuShareHelper.shareToWechatFriend("Title", "Desc", URL, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());

        // An unknown type starts no activity and reports nothing.
        EyuShareHelper.shareLink(99, URL);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(), lua());
    }
}
