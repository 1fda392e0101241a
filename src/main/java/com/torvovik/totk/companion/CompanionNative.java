/*
 * Passes cover log lines to a native logger, and returns false instead of calling into native code
 * when the library is not available.
 */
package com.torvovik.totk.companion;

/** Java side of the native duo host library, which DuoSurfaceView loads. */
final class CompanionNative {
    private CompanionNative() {
    }

    /** Hands a cover log line to the native logger; false when it did not take it. */
    static boolean logCover(String message) {
        // available() also runs DuoSurfaceView's load of the library.
        return DuoSurfaceView.available() && nativeLogCover(message);
    }

    private static native boolean nativeLogCover(String message);
}
