/*
 * Exercises AliyunOSSHelper through a real AppActivity started under Robolectric against
 * StubServers. Each helper call takes a callback id, and its result is read back from the
 * LuaBridge log line for that id. Before each test the helper singleton is cleared, so the
 * activity's onCreate builds a new helper, which then obtains STS credentials and creates its
 * client in the background. waitFor pumps the main looper while polling, so posted callbacks
 * actually run.
 */
package com.lansaren.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servers.StsHandler;
import servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AliyunOSSHelperTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // Without this, the helper from an earlier test, and its client, would survive into this
        // one, because the singleton is static.
        ReflectionHelpers.setStaticField(AliyunOSSHelper.class, "_instance", null);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Polls up to 300 times with a 50 ms sleep (about 15 seconds), idling the main looper each
     * time, then fails the test if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static String lua(int id) throws InterruptedException {
        String prefix = "callLuaFunctionWithString id=" + id + " value=";
        // Waits until any LuaBridge line for this id has been logged.
        waitFor(() -> ShadowLog.getLogsForTag("LuaBridge").stream().anyMatch(l -> l.msg.startsWith(prefix)));
        // Logs build up over a test, so the last matching line is used and the rest of it after
        // the prefix is returned; for id 1 the prefix is "callLuaFunctionWithString id=1 value=".
        return ShadowLog.getLogsForTag("LuaBridge").stream().filter(l -> l.msg.startsWith(prefix))
                .reduce((a, b) -> b).get().msg.substring(prefix.length());
    }

    private Object client() throws InterruptedException {
        // The client is created asynchronously after start, so this blocks until the field is set.
        waitFor(() -> AliyunOSSHelper.getInstance().oss != null);
        return AliyunOSSHelper.getInstance().oss;
    }

    @Test
    public void uploadAndDownloadThroughTheClientMadeAtStart() throws Exception {
        // Waits first because any call made before the client exists fails at once.
        client();
        AliyunOSSHelper.uploadString("users/u1", "{\"score\":9}", 1);
        // uploadString reports success as the bare string EVENT_SET_DOC, whereas uploadFile
        // reports a JSON object with a code and a url.
        assertEquals("EVENT_SET_DOC", lua(1));
        AliyunOSSHelper.downloadFile("users/u1", 2);
        assertEquals("{\"score\":9}", lua(2));
        File local = new File(activity.getFilesDir(), "song.txt");
        Files.write(local.toPath(), "notes".getBytes());
        AliyunOSSHelper.uploadFile("songs/s1", local.getPath(), 3);
        JSONObject uploaded = new JSONObject(lua(3));
        assertEquals(0, uploaded.getInt("code"));
        // The url is the bucket's host followed by the object key as given, here songs/s1.
        assertEquals("https://piano-user-data.oss-cn-hangzhou.aliyuncs.com/songs/s1", uploaded.getString("url"));
        AliyunOSSHelper.downloadFile("songs/s1", 4);
        assertEquals("notes", lua(4));
    }

    @Test
    public void errorsReachLua() throws Exception {
        // No client (no STS answer yet): each call fails at once and asks for credentials.
        client();
        // client() was awaited first so that the start-up credential request has finished and
        // cannot set the client again after it is cleared here.
        AliyunOSSHelper.getInstance().oss = null;
        AliyunOSSHelper.uploadString("a", "x", 11);
        AliyunOSSHelper.uploadFile("b", "/none", 12);
        AliyunOSSHelper.downloadFile("a", 13);
        assertEquals("EVENT_ERROR_SET_DOC", lua(11));
        // A file upload reports its failure as code 100 in JSON rather than as an event name.
        assertEquals("{\"code\":100}", lua(12));
        assertEquals("EVENT_ERROR_GET_DOC", lua(13));

        // The failed calls above asked for credentials, so a client appears again before the next
        // calls are made.
        client();
        // An unknown key gives EVENT_NO_SUCH_DOC, which is distinct from the general
        // EVENT_ERROR_GET_DOC.
        AliyunOSSHelper.downloadFile("users/nobody", 14);
        assertEquals("EVENT_NO_SUCH_DOC", lua(14));
        // With a working client, a missing local file still gives code 100.
        AliyunOSSHelper.uploadFile("songs/s2", "/no/such/file", 15);
        assertEquals("{\"code\":100}", lua(15));

        // Rejected key id: the upload fails and fresh credentials make a new client.
        Object first = client();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(StsHandler.class, "ISSUED")).clear();
        // Both calls still use the client whose key id the STS handler no longer knows, so both
        // fail.
        AliyunOSSHelper.uploadString("users/u2", "y", 16);
        AliyunOSSHelper.downloadFile("users/u1", 18);
        assertEquals("EVENT_ERROR_SET_DOC", lua(16));
        assertEquals("EVENT_ERROR_GET_DOC", lua(18));
        // Compares by identity with the saved client and waits until a different client object
        // replaces it.
        waitFor(() -> AliyunOSSHelper.getInstance().oss != first);
        AliyunOSSHelper.uploadString("users/u2", "y", 17);
        // The new id 17 keeps this result apart from the failed result logged under 16.
        assertEquals("EVENT_SET_DOC", lua(17));
    }
}
