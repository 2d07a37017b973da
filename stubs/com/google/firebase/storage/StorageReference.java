package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.cocos2dx.cpp.EyuApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Firebase Storage's StorageReference: an object path in a bucket. putFile copies the
 * file into the app's files folder (firebase-storage/BUCKET/PATH); a file that cannot be read fails
 * the task. getDownloadUrl gives the URL made from bucket and path once the object exists.
 */
public class StorageReference {
    private final String mBucket;
    private final String mPath;

    StorageReference(String bucket, String path) {
        mBucket = bucket;
        mPath = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(mBucket, mPath.isEmpty() ? name : mPath + "/" + name);
    }

    private File storedFile() {
        return new File(EyuApplication.getContext().getFilesDir(), "firebase-storage/" + mBucket + "/" + mPath);
    }

    /**
     * Copies the file on the calling thread into app storage and returns a finished task, unlike
     * the SDK, which uploads to Cloud Storage in the background.
     */
    public UploadTask putFile(Uri uri) {
        File target = storedFile();
        try (InputStream in = "file".equals(uri.getScheme()) ? new java.io.FileInputStream(uri.getPath())
                : EyuApplication.getContext().getContentResolver().openInputStream(uri)) {
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            return new UploadTask(Tasks.forException(e));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(this))));
    }

    public Task<Uri> getDownloadUrl() {
        // Checks only the local copy, where the SDK asks the server.
        if (!storedFile().isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + mPath));
        }
        return Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + mBucket + "/o/"
                + Uri.encode(mPath) + "?alt=media"));
    }
}
