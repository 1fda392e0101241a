package com.torvovik.totk.companion;

/** State machine for the single transient cover bound to one owner session. */
public final class CoverSession {
    public interface Host {
        /** Start a cover on the given display for the given token. */
        boolean start(int displayId, long token);
        void finish(long token);
    }

    private final boolean enabled;
    private final Host host;
    private int displayId = -1;
    private long token;
    private boolean resumed;
    private boolean closed;
    private boolean restarted;
    private boolean refused;

    /**
     * Shared by every session, so tokens are unique within the process. Pre-increment starts them
     * at 1, leaving 0 to mean "no cover".
     */
    private static long nextToken;

    public CoverSession(boolean enabled, Host host) {
        this.enabled = enabled;
        this.host = host;
    }

    /** Apply the owner's lifecycle and display placement. */
    public void refresh(int activeDisplayMode, int displayId, boolean ownerResumed) {
        // Recorded even after close, but a closed session never starts again.
        this.resumed = ownerResumed;
        if (closed) {
            return;
        }
        // Only a built-in activeDisplayMode with a real display keeps a cover. Anything else
        // finishes it and clears the latches.
        if (!enabled || activeDisplayMode != DisplayClass.BUILT_IN || displayId < 0) {
            dismiss();
            return;
        }
        // Moving to another display clears refused and restarted, so the new display gets fresh
        // attempts.
        if (this.displayId != displayId) {
            dismiss();
            this.displayId = displayId;
        }
        start();
    }

    public void ownerResumed(boolean resumed) {
        this.resumed = resumed;
        if (resumed) {
            start();
        }
    }

    public void startRefused(long refusedToken) {
        if (token == refusedToken && token != 0) {
            token = 0;
            refused = true;
            host.finish(refusedToken);
        }
    }

    public void hostFinished(long finishedToken) {
        if (finishedToken == 0 || token != finishedToken) {
            return;
        }
        token = 0;
        // A second loss, or a loss after close or dismiss, latches refused. Only dismiss clears
        // it.
        if (closed || displayId < 0 || restarted) {
            refused = true;
            return;
        }
        // The cover went away; restart it at most once.
        restarted = true;
        start();
    }

    public boolean isRestart() {
        return restarted;
    }

    public void dismiss() {
        long finishing = token;
        token = 0;
        displayId = -1;
        refused = false;
        restarted = false;
        if (finishing != 0) {
            host.finish(finishing);
        }
    }

    public void close() {
        closed = true;
        dismiss();
    }

    private void start() {
        if (closed || !enabled || !resumed || displayId < 0 || token != 0 || refused) {
            return;
        }
        long launch = ++nextToken;
        // The token is set before host.start because the host may call startRefused or
        // hostFinished synchronously, and those match on it.
        token = launch;
        boolean accepted = false;
        try {
            // A throwing host counts as a rejection.
            accepted = host.start(displayId, launch);
        } catch (RuntimeException ignored) {
        }
        // If the token was already cleared during start, only an accepted launch
        // needs finishing. If it is still current, a rejected launch latches the
        // session as refused so it is not retried.
        if (token != launch) {
            if (!accepted) {
                return;
            }
        } else if (accepted) {
            return;
        } else {
            token = 0;
            refused = true;
        }
        host.finish(launch);
    }
}
