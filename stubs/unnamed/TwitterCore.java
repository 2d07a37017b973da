package unnamed;

/**
 * Stand-in for Twitter Kit's TwitterCore and its SessionManager, under the names the project's
 * code uses: keeps the active session.
 */
public class TwitterCore {
    public static class SessionManager {
        private TwitterSession mActive;

        void setActiveSession(TwitterSession session) {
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

    public SessionManager getSessionManager() {
        return mSessionManager;
    }
}
