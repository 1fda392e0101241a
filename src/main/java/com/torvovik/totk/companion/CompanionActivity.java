/*
 * Shows the companion view and keeps a CoverSession told about the other displays while this
 * Activity is resumed. Each onResume lists every display except this Activity's own, reduces that
 * list through DisplayClass to a class and a display id, and hands both to the session. onPause
 * and onDestroy tell the session that the owner is no longer resumed or is gone. The inner Cover
 * is the session's host: it starts a CoverActivity for a token on a chosen display, and it passes
 * the cover's refusal or finish back to the session by that same token.
 */
package com.torvovik.totk.companion;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

import java.util.ArrayList;

/**
 * Launcher Activity. Shows the companion surface and keeps the black cover on
 * the handheld's other built-in screen while it is resumed.
 */
public final class CompanionActivity extends Activity {
    /**
     * Set once in onCreate; every lifecycle callback goes through it, and so do Cover's refused
     * and finished.
     */
    private CoverSession cover;

    /** Starts covers for the session and reports their fate back to it. */
    private final class Cover implements CoverSession.Host, CoverActivity.Listener {
        @Override
        public boolean start(int displayId, long token) {
            // prepare first: the cover's bind looks the token up.
            CoverActivity.prepare(displayId, token, this);
            // The target display travels only in the options bundle built below, not in the
            // Intent; the token extra is how the cover finds what prepare registered for it.
            Intent intent = new Intent(CompanionActivity.this, CoverActivity.class)
                    .putExtra(CoverActivity.TOKEN, token)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent,
                    ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle());
            // Returns true whenever startActivity does not throw; a cover that then fails to bind
            // reports it later through refused or finished with the same token.
            return true;
        }

        @Override
        public void finish(long token) {
            CoverActivity.cancel(token);
        }

        /**
         * Attachment and top-resumed changes are not passed on to the session.
         */
        @Override
        public void attached() {
        }

        /**
         * The token goes with the refusal so that the session can match it against the cover it is
         * currently running.
         */
        @Override
        public void refused(long token) {
            cover.startRefused(token);
        }

        @Override
        public void topResumedChanged(long token, boolean topResumed) {
        }

        @Override
        public void finished(long token) {
            cover.hostFinished(token);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DuoSurfaceView.prepare(this);
        setContentView(new DuoSurfaceView(this));
        // With false as the first argument, CoverSessionTest expects the session to start nothing
        // at all.
        cover = new CoverSession(true, new Cover());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every display but this Activity's own is a candidate for the cover.
        Display own = getDisplay();
        ArrayList<DisplayClass.Screen> screens = new ArrayList<>();
        for (Display display : getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getDisplayId() == own.getDisplayId()) {
                continue;
            }
            // A display without product info is passed with SINK_UNKNOWN and no panel id, and
            // DisplayClassTest expects such a screen never to count as built in.
            DeviceProductInfo info = display.getDeviceProductInfo();
            screens.add(new DisplayClass.Screen(display.getDisplayId(), display.isValid(),
                    info == null ? DisplayClass.SINK_UNKNOWN : info.getConnectionToSinkType(),
                    info == null ? null : info.getManufacturerPnpId()));
        }
        // The handheld's panel id is that of the screen this Activity is on.
        DeviceProductInfo ownInfo = own.getDeviceProductInfo();
        String pnp = ownInfo == null ? null : ownInfo.getManufacturerPnpId();
        DisplayClass.Screen[] all = screens.toArray(new DisplayClass.Screen[0]);
        // The last argument reports the owner as resumed; CoverSessionTest expects a start only
        // when the class is BUILT_IN, the id is at least 0 and this flag is true.
        cover.refresh(DisplayClass.classify(all, pnp), DisplayClass.select(all, pnp), true);
    }

    @Override
    protected void onPause() {
        cover.ownerResumed(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // CoverSessionTest expects no start after close, even on a later refresh or ownerResumed.
        cover.close();
        super.onDestroy();
    }
}
