package unnamed;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's ShareLinkContent (the link to share), under the name the
 * project's code uses; asy.a is its Builder.
 */
public final class asy {
    private final Uri mContentUrl;

    private asy(Uri contentUrl) {
        mContentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public static final class a {
        private Uri mContentUrl;

        public a setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public asy build_2() {
            return new asy(mContentUrl);
        }
    }
}
