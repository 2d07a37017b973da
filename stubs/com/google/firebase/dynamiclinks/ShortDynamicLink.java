package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for Firebase Dynamic Links' ShortDynamicLink: the short link made by
 * DynamicLink.Builder.buildShortDynamicLink.
 */
public interface ShortDynamicLink {
    Uri getShortLink();
}
