/*
 * Checks FirebaseHelper storage uploads and analytics, DynamicLinkHelper link building and the
 * token service, all against StubServers with an AppActivity started. Upload results are read with
 * the lua helper borrowed from AliyunOSSHelperTest, which waits for the LuaBridge log line for a
 * callback id. Analytics and token effects are checked through ShadowLog lines.
 */
package com.lansaren.piano;

import static com.lansaren.piano.AliyunOSSHelperTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        servers.StubServers.start();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void uploadFileGivesTheDownloadUrlOrCode100() throws Exception {
        File local = new File(activity.getCacheDir(), "song.mid");
        Files.write(local.toPath(), "notes".getBytes());
        // The String overload takes a local path; the Uri overload is checked below with the same
        // file.
        FirebaseHelper.uploadFile("songs/a.mid", local.getPath(), 1);
        JSONObject result = new JSONObject(lua(1));
        assertEquals(0, result.getInt("code"));
        // The url is built from the package name plus ".appspot.com" as the bucket and the object
        // path with "/" encoded as "%2F", followed by alt=media.
        assertEquals("https://firebasestorage.googleapis.com/v0/b/com.redgame.piano.gogo.appspot.com/o/songs%2Fa.mid?alt=media",
                result.getString("url"));
        FirebaseHelper.uploadFile("songs/b.mid", Uri.fromFile(local), 2);
        assertEquals(0, new JSONObject(lua(2)).getInt("code"));

        // A missing local file gives code 100 and no url.
        FirebaseHelper.uploadFile("songs/c.mid", "/no/such/file", 3);
        assertEquals("{\"code\":100}", lua(3));

        // Uploaded, but the object is gone before its download URL is asked for.
        File stored = new File(activity.getFilesDir(), "firebase-storage/com.redgame.piano.gogo.appspot.com/songs/d.mid");
        // The file is deleted straight after the call and before the result is read, so the upload
        // itself succeeds and only the url lookup can fail, which gives code 200 rather than 100.
        FirebaseHelper.uploadFile("songs/d.mid", local.getPath(), 6);
        stored.delete();
        assertEquals("{\"code\":200}", lua(6));
        FirebaseHelper.uploadFile("songs/d.mid", Uri.fromFile(local), 7);
        stored.delete();
        assertEquals("{\"code\":200}", lua(7));
    }

    @Test
    public void logEventAndLogScreenReachAnalytics() {
        FirebaseHelper.logEvent("level_up", "{\"level\":3,\"name\":\"a\"}");
        // Event parameters come from the JSON string and are logged as key=value in the order
        // given: level=3, then name=a.
        assertEquals("level_up level=3 name=a", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        FirebaseHelper.logScreen("SongList");
        FirebaseHelper.logScreen("Result");
        // Each logScreen call becomes its own screen_view event with screen_name, and logs build
        // up in order, so the two screens are entries 1 and 2 after the earlier event.
        assertEquals("screen_view screen_name=SongList", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
        assertEquals("screen_view screen_name=Result", ShadowLog.getLogsForTag("FirebaseAnalytics").get(2).msg);
    }

    @Test
    public void dynamicLinks() throws Exception {
        String json = "{\"path\":\"song\",\"query\":{\"id\":\"7\"}}";
        Uri longLink = Uri.parse(DynamicLinkHelper.createLongLink(json, "Play it", "https://img.example.com/a.png"));
        assertEquals("links.example.com", longLink.getHost());
        assertEquals("https://piano.example.com/share/song/?id=7", longLink.getQueryParameter("link"));
        // apn carries the package name, and sd carries the description text passed in.
        assertEquals("com.redgame.piano.gogo", longLink.getQueryParameter("apn"));
        assertEquals("Play it", longLink.getQueryParameter("sd"));

        DynamicLinkHelper.createShortLink(json, "Play it", "https://img.example.com/a.png", 4);
        // The short link is reported through Lua as the links host followed by a lowercase
        // alphanumeric code.
        assertTrue(lua(4).matches("https://links\\.example\\.com/[0-9a-z]+"));
        DynamicLinkHelper.createShortLinkByLongLink("not a link", 5);
        // Input that is not a link gives an empty string instead of a url.
        assertEquals("", lua(5));
    }

    @Test
    public void newTokenGoesToAppsFlyer() {
        // Raising the AppsFlyer log level lets the refreshed-token line reach the log, where it is
        // checked below.
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.INFO);
        Robolectric.buildService(EyuFirebaseInstanceIdService.class).create().get().onNewToken("tok1");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Firebase Refreshed Token = tok1")));
        assertNotNull(EyuFirebaseInstanceIdService.getToken());
        // getToken returns the same value on repeated calls.
        assertEquals(EyuFirebaseInstanceIdService.getToken(), EyuFirebaseInstanceIdService.getToken());
    }
}
