/*
 * Exercises the local-songs screens: LocalSongsActivity lists the .json files under its SCAN_PATH
 * folder, asks for storage permission, links to an editor download, and starts EditSongActivity to
 * publish a song, which then shows PublishSuccDialog. An AppActivity is started first because
 * opening the screen goes through it. The folder is emptied and removed before each test, so every
 * test begins from a missing folder and builds its own files with song().
 */
package com.lansaren.piano.localsongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaren.piano.RemoteConfigHelper;
import com.redgame.piano.gogo.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocalSongsTest {
    private static final String[] PERM = {WRITE_EXTERNAL_STORAGE};
    private File dir;
    private AppActivity app;

    @Before
    public void setUp() {
        // LocalSongsActivity.open starts the screen from this main activity, as the started intent
        // is read from it below.
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The private SCAN_PATH constant is read by reflection, so the tests write to exactly the
        // folder the activity scans.
        dir = new File((String) ReflectionHelpers.getStaticField(LocalSongsActivity.class, "SCAN_PATH"));
        File[] files = dir.listFiles();
        // Files are removed first because the folder delete below only succeeds on an empty
        // folder; listFiles gives null when the folder does not exist, and the loop then does
        // nothing.
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
    }

    private File song(String name) throws IOException {
        // Creates the folder on demand, since setUp removed it.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) { w.write("{}"); }
        return f;
    }

    private LocalSongsActivity start() {
        return Robolectric.buildActivity(LocalSongsActivity.class).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.songs_list)).getAdapter().getCount();
    }

    /**
     * Unlike waitFor in the other tests, this does not assert; it gives up after 250 rounds of 20
     * ms (about 5 seconds), and the caller checks the outcome.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void listsJsonSongsRescansAndQuits() throws Exception {
        song("a.json");
        song("b.JSON");
        song("c.txt");
        // Only a.json counts: the .json match is case-sensitive, so b.JSON is skipped, and c.txt
        // is skipped as well.
        assertEquals(1, LocalSongsActivity.getLocalSongsCount());
        LocalSongsActivity.open(); // as the game's Lua opens the screen
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalSongsActivity.class.getName(), opened.getComponent().getClassName());
        // The intent from open() is used to build the screen, as the real launch would.
        LocalSongsActivity a = Robolectric.buildActivity(LocalSongsActivity.class, opened).setup().get();
        assertEquals(1, rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());
        // A file added after the screen opened is not listed until a rescan, so the count stays 1
        // until the rescan button is clicked, then becomes 2.
        song("d.json");
        assertEquals(1, rows(a));
        click(a, R.id.recan_btn);
        assertEquals(2, rows(a));
        click(a, R.id.quit_btn);
        // The quit button finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingFolderIsMadeAndEmptyViewShows() {
        // Counting on a missing folder gives 0 and does not create the folder, as the next line
        // shows.
        assertEquals(0, LocalSongsActivity.getLocalSongsCount());
        assertFalse(dir.exists());
        LocalSongsActivity a = start();
        // Starting the screen creates the missing folder.
        assertTrue(dir.isDirectory());
        assertEquals(0, rows(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        // The download prompt shows the download_editor string.
        assertEquals(a.getString(R.string.download_editor),
                ((TextView) a.findViewById(R.id.download_textView)).getText().toString());
    }

    @Test
    public void downloadOpensEditorUrlAndLogsAFailure() {
        LocalSongsActivity a = start();
        RemoteConfigHelper.initRemoteConfig(a); // as the host does when it starts
        click(a, R.id.download_button);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = RemoteConfigHelper.getString("editor_download_url");
        // The target url comes from remote config, and the button opens it with ACTION_VIEW.
        assertTrue(url.startsWith("http"));
        assertEquals(Uri.parse(url), view.getData());

        shadowOf(a).clearNextStartedActivities();
        // With checkActivities on, starting an intent that no activity resolves throws; the screen
        // catches this, logs "call market error" and stays open.
        shadowOf(a.getApplication()).checkActivities(true);
        click(a, R.id.download_button);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("LocalSongsActivity").stream().anyMatch(l -> "call market error".equals(l.msg)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndAGrantRescans() throws Exception {
        LocalSongsActivity a = start();
        // Permission is asked for on start, because it has not been granted here.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(PERM, asked.requestedPermissions);
        song("a.json");
        // A denial leaves the list as it was, so a.json, written after start, is not shown.
        a.onRequestPermissionsResult(asked.requestCode, PERM, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, rows(a));
        // A grant through the same request code triggers a rescan, which now finds a.json.
        a.onRequestPermissionsResult(asked.requestCode, PERM, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, rows(a));

        // where the system wants an explanation, the dialog asks first
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // When a rationale should be shown, no request is made at start; the explanation dialog
        // comes first.
        LocalSongsActivity b = start();
        assertNull(shadowOf(b).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.write_external_storage_message), shadowOf(dialog).getMessage().toString());
        // The positive button sends the request, which is posted, hence the looper idle before
        // checking it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(PERM, shadowOf(b).getLastRequestedPermission().requestedPermissions);

        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Once the permission is already granted, a new screen asks for nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void publishUploadsTheSongAndShowsItsLink() throws Exception {
        File f = song("a.json");
        LocalSongsActivity a = start();
        ListView list = a.findViewById(R.id.songs_list);
        // Row 0's publish button opens EditSongActivity with the file's name and absolute path as
        // extras.
        list.getAdapter().getView(0, null, list).findViewById(R.id.publish_btn).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(EditSongActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a.json", open.getStringExtra("name"));
        assertEquals(f.getAbsolutePath(), open.getStringExtra("absolutePath"));

        EditSongActivity edit = Robolectric.buildActivity(EditSongActivity.class, open).setup().get();
        TextView title = edit.findViewById(R.id.title_edit);
        assertEquals("a.json", title.getText().toString());
        // The edited title is used as the uploaded name, so the link points at songs/mine rather
        // than songs/a.json.
        title.setText("mine");
        click(edit, R.id.publish_btn);
        // The upload finishes in the background, so the test waits for the success dialog to
        // become the latest one.
        await(() -> ShadowDialog.getLatestDialog() instanceof PublishSuccDialog);
        PublishSuccDialog dialog = (PublishSuccDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String url = ((TextView) dialog.findViewById(R.id.content_text)).getText().toString();
        // The url is decoded before the check because the path inside it is encoded.
        assertTrue(url, Uri.decode(url).contains("songs/mine"));

        dialog.findViewById(R.id.check_btn).performClick();
        // The first button opens the link itself with ACTION_VIEW.
        Intent view = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        // The second button closes the dialog and finishes the edit screen.
        dialog.findViewById(R.id.upload_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void failedUploadShowsAToast() throws Exception {
        // The file is never created, so the upload fails.
        Intent open = new Intent().putExtra("name", "gone.json")
                .putExtra("absolutePath", new File(dir, "gone.json").getAbsolutePath());
        EditSongActivity edit = Robolectric.buildActivity(EditSongActivity.class, open).setup().get();
        click(edit, R.id.publish_btn);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(edit.getString(R.string.localsongs_publish_failed), ShadowToast.getTextOfLatestToast());
        // A failure shows the publish-failed toast and no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
