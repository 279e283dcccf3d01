package app.passport;

public final class SessionDataHolder {

    // Lazily creates the shared instance using double-checked locking.
    public final SessionData getInstance() {
        SessionData sessionData = SessionData.sharedInstance;
        if (sessionData == null) {
            synchronized (this) {
                // Read again under the lock, because another thread may have created the session
                // since the first check.
                sessionData = SessionData.sharedInstance;
                if (sessionData == null) {
                    sessionData = new SessionData();
                    SessionData.sharedInstance = sessionData;
                }
            }
        }
        return sessionData;
    }

    /** Drops the session; the next caller starts a new one. */
    public final void reset() {
        // Drops the reference only; holders of the old session keep using it.
        SessionData.sharedInstance = null;
    }
}
