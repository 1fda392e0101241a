/*
 * Test helpers plus a runnable walk-through. addDisplay registers an extra Robolectric display and
 * rewrites its DisplayInfo so that getDeviceProductInfo reports the chosen sink type. deliver
 * turns the owner's next queued launch into an unstarted CoverActivity controller that has the
 * same Intent and options. token reads the launch token back from that Intent. launch() chains
 * these in device order (display, owner, surface and tap, cover, then teardown) and prints each
 * stage.
 */
package com.torvovik.totk.companion;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.SystemClock;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: runs CompanionActivity on a handheld whose second display is a built-in panel, with
 * Robolectric as the Android host, and prints the app's log. Run it with
 * `mvn -B test -Dtest=CompanionLaunch`; a plain `mvn -B test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public final class CompanionLaunch {
    /** Adds a second display whose product info has the given sink type; returns its id. */
    static int addDisplay(int sinkType) {
        // The argument is a Robolectric resource qualifier that sets the new display's size.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        // getDisplayInfo fills this object with the display's current info; it is edited and then
        // pushed back below, because editing the copy alone changes nothing the Display reports.
        DisplayInfo info = new DisplayInfo();
        RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(id).getDisplayInfo(info);
        info.deviceProductInfo = new DeviceProductInfo("panel", "TVK", "2", 2026, sinkType);
        // changeDisplay is reached by reflection on the DisplayManagerGlobal shadow; it replaces
        // the display's info, so later getDisplays calls see the new product info.
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()),
                "changeDisplay", ClassParameter.from(int.class, id),
                ClassParameter.from(DisplayInfo.class, info));
        return id;
    }

    /** Builds the Activity the owner started, as the host would from its Intent and options. */
    static ActivityController<CoverActivity> deliver(CompanionActivity owner) {
        // Takes the next queued start; when nothing was started this is null, and reading
        // started.intent then throws.
        ShadowActivity.IntentForResult started = shadowOf(owner).getNextStartedActivityForResult();
        // Passing started.options keeps the launch display id, so the built cover lands on the
        // display that the owner chose.
        return Robolectric.buildActivity(CoverActivity.class, started.intent, started.options);
    }

    /** The launch token the cover was started with. */
    static long token(ActivityController<CoverActivity> cover) {
        // Returns 0 when the extra is absent.
        return cover.get().getIntent().getLongExtra(CoverActivity.TOKEN, 0);
    }

    @Test
    public void launch() {
        // Sends Android log output to stdout, so the run prints the app's log lines.
        ShadowLog.stream = System.out;
        int second = addDisplay(DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN);
        System.out.println("host: built-in second display " + second);
        ActivityController<CompanionActivity> owner =
                Robolectric.buildActivity(CompanionActivity.class).setup();
        CompanionActivity activity = owner.get();

        // The system hands the companion view its surface, then a tap.
        DuoSurfaceView view = (DuoSurfaceView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Rect window = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        // surfaceChanged is called by hand with the window's bounds as the surface size.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888,
                window.width(), window.height());
        // A down and an up at the same point and time make a single tap at (40, 60).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 60, 0));

        ActivityController<CoverActivity> cover = deliver(activity).setup();
        long token = token(cover);
        System.out.println("host: cover token=" + token + " on display "
                + cover.get().getDisplay().getDisplayId() + ", attached and top resumed: "
                + CoverActivity.isTopResumed(token));

        // The user leaves; the host destroys the cover once it has finished.
        owner.pause().destroy();
        // The surface goes away only after the owner is destroyed, the same order the host uses.
        view.surfaceDestroyed(view.getHolder());
        System.out.println("host: cover finishing " + cover.get().isFinishing());
        // The cover is destroyed last, after it has been reported as finishing.
        cover.pause().stop().destroy();
    }
}
