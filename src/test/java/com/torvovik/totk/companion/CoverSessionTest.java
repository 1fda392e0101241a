/*
 * Tests CoverSession without Android by giving it a RecordingHost that logs each start and finish.
 * A finish is logged by the 1-based position of its token among the started tokens, so "finish 2"
 * means the cover from the second start was finished. Each test calls refresh, ownerResumed,
 * startRefused, hostFinished, dismiss and close in a fixed order. It then compares the whole call
 * log, which checks both what must happen and what must not.
 */
package com.torvovik.totk.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public final class CoverSessionTest {
    /** Records each call; answers start as told, or throws. */
    private static final class RecordingHost implements CoverSession.Host {
        final List<String> calls = new ArrayList<>();
        final List<Long> tokens = new ArrayList<>();
        /**
         * true or false is returned from start as the answer; null makes start throw, which stands
         * for a failing host.
         */
        Boolean answer = true;

        @Override
        public boolean start(int displayId, long token) {
            calls.add("start " + displayId);
            tokens.add(token);
            if (answer == null) {
                throw new IllegalStateException("host gone");
            }
            return answer;
        }

        @Override
        public void finish(long token) {
            // An unknown token has indexOf -1, which would be logged as "finish 0".
            calls.add("finish " + (tokens.indexOf(token) + 1));
        }

        long last() {
            return tokens.get(tokens.size() - 1);
        }
    }

    private final RecordingHost host = new RecordingHost();
    /**
     * The first argument, true, lets refresh start covers at all.
     */
    private final CoverSession session = new CoverSession(true, host);

    @Test
    public void startsOnlyOnBuiltInRealDisplayWhileResumed() {
        // Each of these four refreshes lacks one condition: the owner is not resumed, the display
        // is external, the id is -1, or the session was built with false.
        session.refresh(DisplayClass.BUILT_IN, 5, false);
        session.refresh(DisplayClass.EXTERNAL, 5, true);
        session.refresh(DisplayClass.BUILT_IN, -1, true);
        new CoverSession(false, host).refresh(DisplayClass.BUILT_IN, 5, true);
        assertEquals(List.of(), host.calls);
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        assertEquals(List.of("start 5"), host.calls);
        // Another display class, then a display below 0, finish the running cover.
        session.refresh(DisplayClass.NONE, 5, true);
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        session.refresh(DisplayClass.BUILT_IN, -1, true);
        assertEquals(List.of("start 5", "finish 1", "start 5", "finish 2"), host.calls);
    }

    @Test
    public void moveToAnotherDisplayFinishesOldAndStartsAnew() {
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        session.refresh(DisplayClass.BUILT_IN, 6, true);
        assertEquals(List.of("start 5", "finish 1", "start 6"), host.calls);
    }

    @Test
    public void rejectedOrThrowingStartLatchesUntilDismiss() {
        host.answer = false;
        // A false answer still calls finish on that token. The session then latches, so neither
        // ownerResumed nor another refresh tries again.
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        session.ownerResumed(true);
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        assertEquals(List.of("start 5", "finish 1"), host.calls);
        // dismiss clears the latch; a start that throws (null answer) then latches in the same way
        // as a false one.
        session.dismiss();
        host.answer = null;
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        session.ownerResumed(true);
        assertEquals(List.of("start 5", "finish 1", "start 5", "finish 2"), host.calls);
        session.dismiss();
        host.answer = true;
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        // After a dismiss with a working host, the fifth call is a fresh start.
        assertEquals("start 5", host.calls.get(4));
    }

    @Test
    public void lossRestartsOnceThenLatches() {
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        // The first loss of the current cover restarts it and sets isRestart; a second loss does
        // not restart it, even after ownerResumed.
        session.hostFinished(host.last());
        assertTrue(session.isRestart());
        session.hostFinished(host.last());
        session.ownerResumed(true);
        assertEquals(List.of("start 5", "start 5"), host.calls);
    }

    @Test
    public void refusalsAndLossesOfOtherTokensAreIgnored() {
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        long token = host.last();
        // Token 0 and token + 100 belong to no cover, so refusing or losing them changes nothing.
        session.startRefused(0);
        session.startRefused(token + 100);
        session.hostFinished(0);
        session.hostFinished(token + 100);
        assertFalse(session.isRestart());
        assertEquals(List.of("start 5"), host.calls);
        // A refusal of the live token finishes that cover and latches the session.
        session.startRefused(token);
        session.ownerResumed(true);
        assertEquals(List.of("start 5", "finish 1"), host.calls);
    }

    @Test
    public void closedSessionNeverStartsAgain() {
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        // close finishes the running cover, which is logged as "finish 1".
        session.close();
        session.refresh(DisplayClass.BUILT_IN, 5, true);
        session.ownerResumed(true);
        assertEquals(List.of("start 5", "finish 1"), host.calls);
    }
}
