package com.torvovik.totk.companion;

/**
 * Display classification, isolated from every Android object. A screen counts
 * as built-in when its sink type says so, or when the sink type is unknown and
 * its panel id exactly matches the handheld's.
 */
public final class DisplayClass {
    /** Display information was unavailable. */
    public static final int NO_INFO = -1;
    public static final int NONE = 0;
    public static final int BUILT_IN = 1;
    public static final int EXTERNAL = 2;

    public static final int SINK_BUILT_IN = 1;
    public static final int SINK_UNKNOWN = 0;

    /** Immutable facts about one display. */
    public static final class Screen {
        final int id;
        final boolean usable;
        /** Sink type; SINK_BUILT_IN alone marks the screen as built-in. */
        final int sink;
        /** Panel id, compared exactly against the handheld's. */
        final String pnp;

        public Screen(int id, boolean usable, int sink, String pnp) {
            this.id = id;
            this.usable = usable;
            this.sink = sink;
            this.pnp = pnp;
        }
    }

    private DisplayClass() {
    }

    /** True for a built-in sink, or an unknown sink whose panel id matches the handheld's. */
    public static boolean builtIn(Screen screen, String handheldPnp) {
        // Other sink values are never built-in. A null or empty handheld id never matches, so an
        // unknown sink alone is not enough.
        return screen.sink == SINK_BUILT_IN || (screen.sink == SINK_UNKNOWN
                && handheldPnp != null && !handheldPnp.isEmpty()
                && handheldPnp.equals(screen.pnp));
    }

    /**
     * Unusable screens are ignored. Any usable built-in screen wins, even after external ones:
     * [external, built-in] gives BUILT_IN. An empty array gives NONE. NO_INFO is never returned
     * here.
     */
    public static int classify(Screen[] screens, String handheldPnp) {
        int result = NONE;
        for (Screen screen : screens) {
            if (!screen.usable) {
                continue;
            }
            if (builtIn(screen, handheldPnp)) {
                return BUILT_IN;
            }
            result = EXTERNAL;
        }
        return result;
    }

    /** The first usable built-in screen's id, or -1 when there is none. */
    public static int select(Screen[] screens, String handheldPnp) {
        // Array order decides which built-in screen is chosen.
        for (Screen screen : screens) {
            if (screen.usable && builtIn(screen, handheldPnp)) {
                return screen.id;
            }
        }
        return -1;
    }
}
