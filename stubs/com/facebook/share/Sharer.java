package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer, with its Result, made by the share dialog stand-ins
 * (ShareDialog, MessageDialog) from the share screen's "postId" extra.
 */
public interface Sharer {
    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }
    }
}
