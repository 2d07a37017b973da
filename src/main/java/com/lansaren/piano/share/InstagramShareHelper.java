/*
 * Shares an image file from the app's internal files directory to a single app package through a
 * send intent and a chooser. The file is always play_result_share.jpg in that directory. It is
 * exposed through FileProviderHelper with read and write URI grants so the receiving app can open
 * it. "success" is reported as soon as the chooser is started, not after the user posts.
 */
package com.lansaren.piano.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lansaren.piano.FileProviderHelper;
import com.lansaren.piano.Log;

import java.io.File;

public class InstagramShareHelper {
    private static Context sContext = null;
    private static InstagramShareHelper sInst = null;
    private static final String TAG = "InstagramShareHelper";

    public static InstagramShareHelper getInstance() {
        if (sInst == null) {
            sInst = new InstagramShareHelper();
        }

        return sInst;
    }

    public void init(Context context) {
        sContext = context;
    }

    private void createInstagramIntent(String type, String mediaPath){

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        share.setType(type);
        share.setPackage("com.instagram.android");
        // Only builds the path. The image must already have been written there before a share is
        // requested.
        File imageFileToShare = new File(sContext.getFilesDir().getAbsolutePath(), "play_result_share.jpg");

        // Create the URI from the media
        Uri uri = FileProviderHelper.getUriForFile(sContext, imageFileToShare);

        // Add the URI to the Intent.
        share.putExtra(Intent.EXTRA_STREAM, uri);

        // Grant the target app access to the URI and show the chooser.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sContext.startActivity(Intent.createChooser(share, "Share to .."));

    }

    public void shareLinkToTimeline(String mediaPath) {
        // A missing app gets only a toast, with no listener callback.
        if (!EyuShareHelper.getInstance().isAppInstalled("com.instagram.android")) {
            EyuShareHelper.getInstance().showNoAppToast();
            return;
        }
        String path = sContext.getFilesDir().getAbsolutePath() + "/play_result_share.jpg";
        Log.d("TAG", "1-----" + path);
        createInstagramIntent("image/*", path);
        EyuShareHelper.getInstance().onCallback(EyuShareHelper.SHARE_TYPE_INSTAGRAM, "success");
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always returns true. The result was already reported when the chooser was started.
        return true;
    }
}
