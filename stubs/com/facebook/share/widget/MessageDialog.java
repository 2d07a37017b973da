package com.facebook.share.widget;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK's MessageDialog: the share dialog stand-in (ShareDialog) with
 * Messenger (com.facebook.orca) as its share screen and request code 64208; same extras and
 * results.
 */
public class MessageDialog extends ShareDialog {
    public MessageDialog(Activity activity) {
        super(activity, 64208, "com.facebook.orca");
    }
}
