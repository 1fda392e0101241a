package com.torvovik.totk.companion;

/** Data the cover reads from, and actions it submits to, the running session. */
public interface DataSource {
    /** Reads the snapshot of the given kind. */
    String read(int kind) throws Exception;

    /** Sends a capability request; returns whether it was accepted. */
    boolean send(int moduleId, int capabilityId);

    /**
     * Sources are enabled unless they say otherwise.
     */
    default boolean enabled() { return true; }

    /** Submits an item action; returns its sequence number or a negative code. */
    default int submit(String action, String category, int slot, String actor, int partition, long pouchGen) {
        // -3 is recorded by ItemActions as FAILED "unsupported".
        return -3;
    }

    /** The answer to a submitted sequence, or null when not known. */
    default String outcome(int seq) { return null; }
}
