package com.google.firebase.auth;

import android.net.Uri;

/**
 * Stand-in for Firebase Auth's UserInfo: one identity of a user, the Firebase one or a provider's.
 */
public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();
}
