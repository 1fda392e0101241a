/*
 * Runs CompanionActivity under Robolectric with an added second display and checks the cover
 * lifecycle end to end. The tests check which display kinds get a cover, that a cover binds only
 * through its prepared token on the right display, and how a refusal or a system destroy is
 * handled. Launches are taken from the shadow's queue of started activities and built by hand
 * through CompanionLaunch.deliver. Each test therefore decides whether a cover is ever created,
 * and in which order it is set up and destroyed.
 */
package com.torvovik.totk.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DeviceProductInfo;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public final class CompanionActivityTest {
    /**
     * Each test method gets a fresh controller, because JUnit builds a new test instance for every
     * method.
     */
    private final ActivityController<CompanionActivity> owner =
            Robolectric.buildActivity(CompanionActivity.class);

    @Test
    public void coverRunsOnBuiltInSecondDisplayUntilOwnerIsDestroyed() {
        // The display is added before setup, so the owner's first onResume already sees it.
        int second = CompanionLaunch.addDisplay(DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN);
        owner.setup();
        ActivityController<CoverActivity> cover = CompanionLaunch.deliver(owner.get()).setup();
        assertEquals(second, cover.get().getDisplay().getDisplayId());
        // isTopResumed is keyed by launch token, so the token read from the cover's Intent names
        // this cover.
        assertTrue(CoverActivity.isTopResumed(CompanionLaunch.token(cover)));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, cover.get()
                .getWindow().getDecorView().getWindowInsetsController().getSystemBarsBehavior());
        // Pausing and then destroying the owner must finish the cover and clear its top-resumed
        // entry.
        owner.pause().destroy();
        assertTrue(cover.get().isFinishing());
        assertFalse(CoverActivity.isTopResumed(CompanionLaunch.token(cover)));
    }

    @Test
    public void externalDisplayGetsNoCover() {
        CompanionLaunch.addDisplay(DeviceProductInfo.CONNECTION_TO_SINK_DIRECT);
        owner.setup();
        // No start was queued, so a direct sink never triggers a cover.
        assertNull(shadowOf(owner.get()).getNextStartedActivityForResult());
    }

    @Test
    public void coverOnWrongDisplayIsRefusedAndNotStartedAgain() {
        CompanionLaunch.addDisplay(DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN);
        owner.setup();
        ShadowActivity.IntentForResult started =
                shadowOf(owner.get()).getNextStartedActivityForResult();
        // Launched without its options, the cover lands on the default display.
        assertTrue(Robolectric.buildActivity(CoverActivity.class, started.intent).setup().get()
                .isFinishing());
        // The refusal cancelled the launch, so not even the right display binds it now.
        assertTrue(Robolectric.buildActivity(CoverActivity.class, started.intent, started.options)
                .setup().get().isFinishing());
        // The new onResume refreshes the session with the same display, and nothing is queued
        // because the refusal has latched.
        owner.pause().resume();
        assertNull(shadowOf(owner.get()).getNextStartedActivityForResult());
    }

    @Test
    public void coverWithoutPreparedTokenFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoverActivity.class);
        // With no token extra, the cover finds nothing prepared and finishes itself.
        assertTrue(Robolectric.buildActivity(CoverActivity.class, intent).setup().get()
                .isFinishing());
    }

    @Test
    public void coverDestroyedBySystemStartsAgainOnce() {
        CompanionLaunch.addDisplay(DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN);
        owner.setup();
        ActivityController<CoverActivity> first = CompanionLaunch.deliver(owner.get()).setup();
        first.destroy();
        ActivityController<CoverActivity> second = CompanionLaunch.deliver(owner.get()).setup();
        // The restart carries a new, larger token, so the first cover's token no longer matches
        // anything.
        assertTrue(CompanionLaunch.token(second) > CompanionLaunch.token(first));
        assertTrue(CoverActivity.isTopResumed(CompanionLaunch.token(second)));
        second.destroy();
        // Losing the restarted cover as well starts nothing more; the session restarts only once.
        assertNull(shadowOf(owner.get()).getNextStartedActivityForResult());
    }
}
