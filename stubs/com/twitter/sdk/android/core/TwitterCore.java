package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterCore and its SessionManager: keeps the active session.
 */
public class TwitterCore {
    public static class SessionManager {
        /**
         * The session is held only in memory, unlike Twitter Kit's session manager, which persists
         * it.
         */
        private TwitterSession mActive;

        public void setActiveSession(TwitterSession session) {
            mActive = session;
        }

        public void clearActiveSession() {
            mActive = null;
        }
    }

    private static final TwitterCore sInstance = new TwitterCore();
    private final SessionManager mSessionManager = new SessionManager();

    public static TwitterCore getInstance() {
        return sInstance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return Twitter.sConfig == null ? null : Twitter.sConfig.mAuthConfig;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }
}
