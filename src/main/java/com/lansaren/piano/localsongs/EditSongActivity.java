/*
 * Fills the title field from the intent. The publish button uploads the file at absolutePath in
 * two asynchronous steps: putFile to Storage, then a request for that object's download URL. Both
 * steps share one failure listener. The link is shown only when both succeed, with buttons to open
 * it or to leave.
 */
package com.lansaren.piano.localsongs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.redgame.piano.gogo.R;

import java.io.File;

/**
 * Publishes one local song, opened from a row of LocalSongsActivity with the extras "name" and
 * "absolutePath". The song's name is an editable title; publishing uploads the file to Firebase
 * Storage as songs/&lt;title&gt; and then shows PublishSuccDialog with the song's link. A failed
 * upload shows a toast.
 */
public class EditSongActivity extends Activity {
    /**
     * Read at publish time, so edits made after the screen opens decide the Storage name.
     */
    private EditText mTitleEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_song);
        mTitleEdit = (EditText) findViewById(R.id.title_edit);
        mTitleEdit.setText(getIntent().getStringExtra("name"));
        findViewById(R.id.publish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publish();
            }
        });
    }

    private void publish() {
        // The path is read from the intent on each publish, so pressing publish twice uploads the
        // same file again under the current title.
        Uri file = Uri.fromFile(new File(getIntent().getStringExtra("absolutePath")));
        // Declared once so that the upload and the link request report a failure the same way,
        // with one toast.
        final OnFailureListener failure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(EditSongActivity.this, R.string.localsongs_publish_failed, Toast.LENGTH_SHORT).show();
            }
        };
        // The object name is "songs/" plus the title as typed. A title "Moon" gives songs/Moon,
        // and a slash in the title makes a deeper path.
        FirebaseStorage.getInstance().getReference().child("songs/" + mTitleEdit.getText()).putFile(file)
                .addOnFailureListener(failure)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                        // The download URL is not part of the upload result; it is a second
                        // request on the uploaded object's reference.
                        snapshot.getMetadata().getReference().getDownloadUrl()
                                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri url) {
                                        showPublished(url);
                                    }
                                })
                                .addOnFailureListener(failure);
                    }
                });
    }

    private void showPublished(final Uri url) {
        final PublishSuccDialog dialog = new PublishSuccDialog(this);
        dialog.setContent(url.toString()).setOnClickBtnListener(new PublishSuccDialog.OnClickBtnListener() {
            @Override
            public void onFirstBtnClicked() {
                // Opens the link with whatever app handles it and leaves the dialog up.
                startActivity(new Intent(Intent.ACTION_VIEW, url));
            }

            @Override
            public void onSecondBtnClicked() {
                // The dialog is dismissed before finish so that it does not outlive its activity.
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }
}
