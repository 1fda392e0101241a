/*
 * Tests ItemActions, which takes one item request through its phases. tap queues the request, take
 * hands it out, submitted records the submit code and start time, answered settles it, and
 * observed later clears the settled result. Times are plain millisecond numbers passed in, so
 * timeouts and delays are tested without a clock. The submitted helper repeats the first three
 * steps for each case, which relies on a settled state accepting a new tap.
 */
package com.torvovik.totk.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public final class ItemActionsTest {
    private final ItemActions actions = new ItemActions();
    private final ItemActions.Request request =
            new ItemActions.Request("use", "food", 3, "player", 0, 7L);

    /** Tap, take and submit; the returned sequence number is pending from time 1000. */
    private ItemActions submitted(int code) {
        assertTrue(actions.tap(request));
        assertSame(request, actions.take());
        actions.submitted(code, 1000);
        return actions;
    }

    private void assertState(ItemActions.Phase phase, String reason) {
        assertEquals(phase, actions.state().phase);
        assertEquals(reason, actions.state().reason);
    }

    @Test
    public void tapTakeSubmitAndAnswer() {
        // A null request is refused, and so is a second tap while one is busy.
        assertFalse(actions.tap(null));
        assertTrue(actions.tap(request));
        assertTrue(actions.state().busy());
        assertFalse(actions.tap(request));
        // Submit is accepted only after take, and take hands the request out once.
        actions.submitted(9, 1000);
        assertEquals(ItemActions.Phase.QUEUED, actions.state().phase);
        assertSame(request, actions.take());
        assertNull(actions.take());
        actions.submitted(9, 1000);
        assertEquals(9, actions.pending());
        // An answer for another sequence number leaves the request PENDING. The matching answer
        // settles it with an empty reason in place of null, and pending returns 0 again.
        actions.answered(8, "done", "other", 1100);
        assertEquals(ItemActions.Phase.PENDING, actions.state().phase);
        actions.answered(9, "done", null, 1200);
        assertState(ItemActions.Phase.DONE, "");
        assertEquals(0, actions.pending());
        assertTrue(actions.tap(request));
    }

    @Test
    public void submitCodesSettleWithTheirReasons() {
        // Each listed negative code maps to a fixed phase and reason. 0 and any unlisted negative
        // code, such as -9, are refused as invalid. Positive codes become the pending sequence
        // number.
        Object[][] cases = {
            {-1, ItemActions.Phase.REFUSED, "busy"},
            {-2, ItemActions.Phase.REFUSED, "notNow"},
            {-3, ItemActions.Phase.FAILED, "unsupported"},
            {-4, ItemActions.Phase.FAILED, "invalid"},
            {0, ItemActions.Phase.REFUSED, "invalid"},
            {-9, ItemActions.Phase.REFUSED, "invalid"},
        };
        for (Object[] c : cases) {
            submitted((Integer) c[0]);
            assertState((ItemActions.Phase) c[1], (String) c[2]);
        }
    }

    @Test
    public void answersSettleByOutcome() {
        // An unknown outcome counts as failed; the outcome itself becomes the reason unless a
        // reason is given.
        submitted(1).answered(1, "refused", "full", 1100);
        assertState(ItemActions.Phase.REFUSED, "full");
        submitted(2).answered(2, "failed", "gone", 1100);
        assertState(ItemActions.Phase.FAILED, "gone");
        submitted(3).answered(3, "odd", null, 1100);
        assertState(ItemActions.Phase.FAILED, "odd");
        submitted(4).answered(4, "odd", "why", 1100);
        assertState(ItemActions.Phase.FAILED, "why");
    }

    @Test
    public void noAnswerFailsOnlyAtTimeout() {
        // Null and "pending" answers keep the request PENDING up to 1000 + ANSWER_TIMEOUT_MS - 1;
        // at exactly the timeout it fails with noAnswer.
        submitted(5).answered(5, null, null, 1000 + ItemActions.ANSWER_TIMEOUT_MS - 1);
        actions.answered(5, "pending", null, 1000 + ItemActions.ANSWER_TIMEOUT_MS - 1);
        assertEquals(ItemActions.Phase.PENDING, actions.state().phase);
        actions.answered(5, "pending", null, 1000 + ItemActions.ANSWER_TIMEOUT_MS);
        assertState(ItemActions.Phase.FAILED, "noAnswer");
    }

    @Test
    public void settledResultClearsAfterMinimumTimeAndChangedSnapshot() {
        submitted(-1);
        int version = actions.version();
        // Settled at 1000: a change before 2500 is ignored, the first tick after is the baseline.
        actions.observed("a", 2499);
        actions.observed("b", 2500);
        actions.observed("b", 2600);
        assertEquals(ItemActions.Phase.REFUSED, actions.state().phase);
        // The clear also drops the request and raises version, so a caller comparing versions can
        // see that the state changed.
        actions.observed("c", 2700);
        assertEquals(ItemActions.Phase.IDLE, actions.state().phase);
        assertNull(actions.state().request);
        assertTrue(actions.version() > version);
    }

    @Test
    public void defaultSubmitIsRecordedAsUnsupported() {
        // A source that overrides only read and send keeps DataSource's default submit, whose code
        // is recorded as FAILED unsupported, the same as -3.
        DataSource source = new DataSource() {
            @Override
            public String read(int kind) {
                return "";
            }

            @Override
            public boolean send(int moduleId, int capabilityId) {
                return false;
            }
        };
        submitted(source.submit(request.action, request.category, request.slot, request.actor,
                request.partition, request.pouchGen));
        assertState(ItemActions.Phase.FAILED, "unsupported");
    }
}
