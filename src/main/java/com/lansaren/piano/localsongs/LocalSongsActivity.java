/*
 * Lists the .json song files in a PianoDream folder on external storage and opens the chosen one
 * in EditSongActivity. onCreate asks for the storage permission, fills songFileList by scanning
 * the folder, and then builds an adapter that reads that same list. A rescan tap or a permission
 * grant refills the list in place and notifies the adapter. The static open and getLocalSongsCount
 * let the Cocos2dx game launch this screen and count files without an instance. The download
 * button opens a URL read from RemoteConfigHelper.
 */
package com.lansaren.piano.localsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lansaren.piano.RemoteConfigHelper;
import com.redgame.piano.gogo.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocalSongsActivity extends Activity implements View.OnClickListener {
    private final static String TAG = LocalSongsActivity.class.getSimpleName();
    private Button quitBtn = null;
    /**
     * Assigned in initSongListView, not in onCreate, so onClick can only match it after that
     * method has run.
     */
    private Button mDownloadBtn;
    private Button mRecanBtn;
    private ListView songsListView;
    /**
     * Computed once when the class loads, and shared by scanSongFile and the static
     * getLocalSongsCount so both look at the same folder.
     */
    private static final String SCAN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PianoDream";

    /**
     * Each entry holds the keys "name" and "absolutePath". The list is cleared and refilled in
     * place, so the adapter's reference to it stays valid across rescans.
     */
    private List<Map<String, String>> songFileList = new ArrayList<>();
    private BaseAdapter mListAdapter = null;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localsongs);
        quitBtn = (Button) findViewById(R.id.quit_btn);
        quitBtn.setOnClickListener(this);
        mRecanBtn = (Button) findViewById(R.id.recan_btn);
        mRecanBtn.setOnClickListener(this);

        // The permission request is asynchronous, so the scan below runs at once either way.
        // Without access the list can stay empty until onRequestPermissionsResult rescans.
        checkPermission();

        // Must come before initSongListView so the adapter's first getCount already sees the
        // scanned files.
        scanSongFile();
        initSongListView();

    }

    @Override
    public void onClick(View v) {
        if (v.equals(quitBtn)) {
            finish();
        } else if (v.equals(mDownloadBtn)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // startActivity is wrapped because an ACTION_VIEW intent with no app to handle it
            // throws ActivityNotFoundException; the error is only logged.
            final String url = RemoteConfigHelper.getString("editor_download_url");
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "call market error", e);
            }
        } else if (v.equals(mRecanBtn)) {
            scanSongFile();
            // Notifies only once the adapter exists, since the adapter reads songFileList live and
            // would not redraw otherwise.
            if (songsListView != null && mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }

    }

    private void checkPermission() {
        // Runtime permissions exist from API 23 (M). On older versions the manifest grant applies
        // and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "requestPermissions");
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "WRITE_EXTERNAL_STORAGE is DENIED");
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    showExplanation(getString(R.string.permission_title), getString(R.string.write_external_storage_message),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                } else {

                    // No explanation needed; request the permission
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                Log.d(TAG, "WRITE_EXTERNAL_STORAGE is " + ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE));
                // Permission has already been granted

            }
        }
    }

    private void scanSongFile() {
        // Cleared first so that repeated scans replace the entries rather than append duplicates.
        songFileList.clear();
        Log.d(TAG, "scan path = " + SCAN_PATH);
        File filePath = new File(SCAN_PATH);
        if(filePath.exists()) {
            // listFiles returns null on an I/O error or when the path is not a directory, which is
            // why files is checked before the loop.
            File[] files = filePath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    Log.d(TAG, s);
                    // Matches on the name only and is case-sensitive: "song.json" is listed but
                    // "Song.JSON" is not. A directory whose name ends in .json would also match.
                    return s.endsWith(".json");
                }
            });

            if(files != null) {
                for (File file: files) {
                    Map<String, String> songFileInfo = new HashMap<>();
                    songFileInfo.put("name", file.getName());
                    songFileInfo.put("absolutePath", file.getAbsolutePath());
                    songFileList.add(songFileInfo);
                }
            }
        } else {
            Log.d(TAG, SCAN_PATH + " is not exists");
            // When the folder is missing it is created so the user has a place to put songs, and
            // the list stays empty for this scan. mkdirs returns false on failure, for example
            // when storage access is not granted.
            boolean mkdirSuccess = filePath.mkdirs();
            if(mkdirSuccess) {
                Log.d(TAG, "mkdir succuss");
            } else {
                Log.d(TAG, "mkdir failed");
            }
        }
        Log.d(TAG, songFileList.toString());
    }

    /**
     * Opens this screen from the game's activity, on the UI thread.
     */
    public static void open() {
        // startActivity is posted to the UI thread, and the game's activity is used as the
        // launching context.
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = Cocos2dxHelper.getActivity();
                activity.startActivity(new Intent(activity, LocalSongsActivity.class));
            }
        });
    }

    /**
     * Uses the same filter as scanSongFile but never creates the folder. It returns 0 when the
     * folder is missing or listing fails. For a folder holding a.json, b.json and c.txt it returns
     * 2.
     */
    public static int getLocalSongsCount() {
        File filePath = new File(SCAN_PATH);
        if (filePath.exists()) {
            File[] files = filePath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    Log.d(TAG, s);
                    return s.endsWith(".json");
                }
            });

            if (files != null) {
                return files.length;
            }
        }

        return 0;
    }

    /**
     * 初始化发布歌曲的ListView
     */
    private void initSongListView() {
        // 添加歌曲列表
        songsListView = (ListView) findViewById(R.id.songs_list);
        // The adapter reads songFileList directly, so every change to that list must be followed
        // by notifyDataSetChanged.
        mListAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return songFileList.size();
            }

            @Override
            public Object getItem(int i) {
                return songFileList.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The row id is simply its position in songFileList.
                return i;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                ViewHolder holder;
                // Rows are recycled. A new row is inflated only when no old view is passed in, and
                // its child views are cached in a ViewHolder stored as the view's tag.
                if (view == null) {
                    view = LayoutInflater.from(LocalSongsActivity.this).inflate(R.layout.song_item, viewGroup, false);
                    holder = new ViewHolder();
                    view.setTag(holder);
                    holder.textView = (TextView) view.findViewById(R.id.title_text);
                    holder.publishBtn = (Button) view.findViewById(R.id.publish_btn);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.textView.setText(songFileList.get(position).get("name"));
                // The listener is set again on every bind because a recycled row would still carry
                // the click handler of its previous position.
                holder.publishBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, songFileList.get(position).toString());
                        Intent intent = new Intent(LocalSongsActivity.this, EditSongActivity.class);
                        // Passes the file name and absolute path as the "name" and "absolutePath"
                        // extras, the same keys stored by scanSongFile.
                        intent.putExtra("name", songFileList.get(position).get("name"));
                        intent.putExtra("absolutePath", songFileList.get(position).get("absolutePath"));
                        startActivity(intent);
                    }
                });
                return view;
            }
        };
        songsListView.setAdapter(mListAdapter);

        TextView downloadEditorText = (TextView) findViewById(R.id.download_textView);
        downloadEditorText.setText(R.string.download_editor);
        // set empty view
        songsListView.setEmptyView(findViewById(R.id.empty_view));
        mDownloadBtn = (Button) findViewById(R.id.download_button);
        mDownloadBtn.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "WRITE_EXTERNAL_STORAGE is PERMISSION_GRANTED");
                    // Rescans after the grant, since the scan in onCreate may have run before
                    // access was given.
                    scanSongFile();
                    if (songsListView != null && mListAdapter != null) {
                        mListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Log.d(TAG, "WRITE_EXTERNAL_STORAGE is PERMISSION_denied");
                }
                return;
            }
        }
    }

    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        // Builds the dialog with the Holo light theme; only the OK button leads to the permission
        // request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The system prompt appears only after the user taps OK, so a dialog
                        // dismissed another way requests nothing.
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    /**
     * Requests a single permission; the outcome arrives in onRequestPermissionsResult with the
     * same request code.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Holds one row's title and button views so getView can skip findViewById on recycled rows.
     */
    class ViewHolder {
        private TextView textView;
        private Button publishBtn;
    }
}
