package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for Twitter Kit's TwitterConfig and its Builder.
 */
public class TwitterConfig {
    final TwitterAuthConfig mAuthConfig;

    private TwitterConfig(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }

    public static class Builder {
        private TwitterAuthConfig mAuthConfig;

        public Builder(Context context) {
        }

        public Builder logger(DefaultLogger logger) {
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            mAuthConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TwitterConfig build() {
            // Without twitterAuthConfig this keeps null, where Twitter Kit reads the consumer key
            // and secret from the app's string resources; logger and debug are dropped.
            return new TwitterConfig(mAuthConfig);
        }
    }
}
