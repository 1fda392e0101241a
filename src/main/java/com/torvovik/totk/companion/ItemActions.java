package com.torvovik.totk.companion;

/**
 * Tracks one item action from tap through submission and answer. A settled
 * action clears itself once the observed snapshot changes after the result
 * has been shown for at least RESULT_MIN_MS.
 */
public final class ItemActions {
    public enum Phase { IDLE, QUEUED, PENDING, DONE, REFUSED, FAILED }

    public static final class Request {
        public final String action;
        public final String category;
        public final int slot;
        public final String actor;
        public final int partition;
        public final long pouchGen;

        public Request(String action, String category, int slot, String actor,
                int partition, long pouchGen) {
            this.action = action;
            this.category = category;
            this.slot = slot;
            this.actor = actor;
            this.partition = partition;
            this.pouchGen = pouchGen;
        }

        /** Whether this request targets the given item. */
        public boolean sameItem(String otherCategory, int otherSlot, String otherActor) {
            return category.equals(otherCategory) && slot == otherSlot && actor.equals(otherActor);
        }
    }

    public static final class State {
        public final Phase phase;
        public final Request request;
        public final String reason;

        State(Phase phase, Request request, String reason) {
            this.phase = phase;
            this.request = request;
            this.reason = reason;
        }

        public boolean busy() {
            return phase == Phase.QUEUED || phase == Phase.PENDING;
        }
    }

    /** Minimum time a settled result stays before a snapshot change clears it. */
    public static final long RESULT_MIN_MS = 1500;
    /** A pending action with no answer past this fails with "noAnswer". */
    public static final long ANSWER_TIMEOUT_MS = 15000;

    private Phase phase = Phase.IDLE;
    private Request request;
    private String reason = "";
    private int seq;
    /**
     * Set by take, reset by tap, so each tap's request is handed out once. submitted is accepted
     * only after that.
     */
    private boolean taken;
    private long since;
    private String baseline;
    /**
     * Bumped on every change a caller could display, so pollers can compare versions instead of
     * states.
     */
    private int version;

    /** Queue a request. Returns false while another is queued or pending. */
    public synchronized boolean tap(Request tapped) {
        // Allowed from IDLE or a settled phase. A new tap replaces a shown result.
        if (tapped == null || phase == Phase.QUEUED || phase == Phase.PENDING) {
            return false;
        }
        request = tapped;
        phase = Phase.QUEUED;
        reason = "";
        taken = false;
        seq = 0;
        baseline = null;
        version++;
        return true;
    }

    /** Hand the queued request out exactly once. */
    public synchronized Request take() {
        if (phase != Phase.QUEUED || taken) {
            return null;
        }
        taken = true;
        return request;
    }

    /** The sequence number awaiting an answer, or 0. */
    public synchronized int pending() {
        return phase == Phase.PENDING ? seq : 0;
    }

    /** Record the submit result: a sequence number or a negative failure code. */
    public synchronized void submitted(int submittedSeq, long now) {
        if (phase != Phase.QUEUED || !taken) {
            return;
        }
        // Codes map as follows: -1 REFUSED "busy", -2 REFUSED "notNow", -3 FAILED "unsupported",
        // -4 FAILED "invalid". 0 or any other negative gives REFUSED "invalid".
        if (submittedSeq > 0) {
            seq = submittedSeq;
            phase = Phase.PENDING;
            since = now;
            version++;
        } else {
            settle(submittedSeq != -3 && submittedSeq != -4 ? Phase.REFUSED : Phase.FAILED,
                    submittedSeq == -1 ? "busy" : submittedSeq == -2 ? "notNow"
                            : submittedSeq == -3 ? "unsupported" : "invalid", now);
        }
    }

    /** Record the answer for a pending sequence number. */
    public synchronized void answered(int queuedSeq, String outcome, String observedReason, long now) {
        // Answers for any other sequence number are ignored.
        if (phase != Phase.PENDING || queuedSeq != seq) {
            return;
        }
        String detail = observedReason == null ? "" : observedReason;
        if ("done".equals(outcome)) {
            settle(Phase.DONE, detail, now);
        } else if ("refused".equals(outcome)) {
            settle(Phase.REFUSED, detail, now);
        } else if ("failed".equals(outcome)) {
            settle(Phase.FAILED, detail, now);
        } else if (outcome == null || "pending".equals(outcome)) {
            // No answer yet; fail only once the timeout has passed.
            if (now - since >= ANSWER_TIMEOUT_MS) {
                settle(Phase.FAILED, "noAnswer", now);
            }
        } else {
            // An unrecognised outcome fails, using the reason if given, else the outcome text.
            settle(Phase.FAILED, detail.isEmpty() ? outcome : detail, now);
        }
    }

    private void settle(Phase resolved, String why, long now) {
        phase = resolved;
        reason = why;
        since = now;
        // Cleared so observed takes a new baseline after each settle.
        baseline = null;
        version++;
    }

    /**
     * Each watch tick. After a settled result has been shown for RESULT_MIN_MS,
     * the first snapshot becomes the baseline and any later change returns to IDLE.
     */
    public synchronized void observed(String snapshot, long now) {
        if (phase != Phase.DONE && phase != Phase.REFUSED && phase != Phase.FAILED) {
            return;
        }
        // Settled at 2000: ticks before 3500 are ignored. The first tick at or after 3500 sets the
        // baseline.
        if (now - since < RESULT_MIN_MS) {
            return;
        }
        if (baseline == null) {
            // A null snapshot leaves no baseline, so the next tick takes one.
            baseline = snapshot;
            return;
        }
        if (!baseline.equals(snapshot)) {
            phase = Phase.IDLE;
            request = null;
            reason = "";
            version++;
        }
    }

    public synchronized int version() {
        return version;
    }

    public synchronized State state() {
        // A consistent copy taken under the lock.
        return new State(phase, request, reason);
    }
}
