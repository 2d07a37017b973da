/*
 * Picks the kind of Uri by SDK level at call time, so callers can pass any file and share the
 * result in an intent.
 */
package com.lansaren.piano;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Gives a Uri that another app may read for a file in the app's files folder: a content Uri from
 * the manifest's FileProvider (authority: package + ".fileprovider") on API 24 and up, where file
 * Uris may not leave the app, and a file Uri below.
 */
public class FileProviderHelper {
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Throws IllegalArgumentException when the file lies outside the paths that the
            // provider's configuration lists.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
