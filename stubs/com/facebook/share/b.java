package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer, under the name the project's code uses; b.a is its
 * Result, made by the share dialog stand-ins (unnamed.att, unnamed.ats) from the share screen's
 * "postId" extra.
 */
public interface b {
    final class a {
        private final String mPostId;

        public a(String postId) {
            mPostId = postId;
        }
    }
}
