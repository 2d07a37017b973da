package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for Twitter Kit's Twitter: initialize keeps the config whose auth config
 * TwitterAuthClient signs in with.
 */
public class Twitter {
    static TwitterConfig sConfig;

    public static void initialize(Context context) {
        if (sConfig == null) {
            sConfig = new TwitterConfig.Builder(context).build();
        }
    }

    public static void initialize(TwitterConfig config) {
        sConfig = config;
    }
}
