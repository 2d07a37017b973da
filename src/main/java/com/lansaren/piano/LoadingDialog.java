/*
 * Shows a bare spinner in a dialog styled by loadDialog.
 */
package com.lansaren.piano;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.redgame.piano.gogo.R;

/**
 * A progress spinner over the activity while a sign-in or share is under way.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Activity activity) {
        super(activity, R.style.loadDialog);
        setContentView(new ProgressBar(activity));
        // Back presses and outside taps can't close it, so the caller must dismiss it.
        setCancelable(false);
    }
}
