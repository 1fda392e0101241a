package com.torvovik.totk.companion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * Transient black cover Activity bound to one launch token. It attaches only
 * on the display its launch was prepared for and removes its task when it
 * finishes.
 */
public final class CoverActivity extends Activity {
    static final String TOKEN = "com.torvovik.totk.companion.COVER_TOKEN";

    interface Listener {
        /** This Activity was bound to the prepared launch. */
        void attached();
        /** The launch could not be bound to this Activity. */
        void refused(long token);
        /** Android top-resumed state changed for the bound Activity. */
        void topResumedChanged(long token, boolean topResumed);
        void finished(long token);
    }

    private static final class Launch {
        final int displayId;
        final Listener listener;
        CoverActivity activity;

        Launch(int displayId, Listener listener) {
            this.displayId = displayId;
            this.listener = listener;
        }
    }

    /**
     * Entries keyed by launch token. An entry exists from prepare until cancel, or until the bound
     * instance releases it. Its activity stays null until an instance binds.
     */
    private static final HashMap<Long, Launch> launches = new HashMap<>();

    private long token;
    private boolean topResumed;
    private boolean finishLogged;
    private String finishReason = "unexpected";

    /**
     * Must run before the Activity carrying this token starts, because bind looks the token up. A
     * second prepare with the same token replaces the entry.
     */
    static void prepare(int displayId, long token, Listener listener) {
        launches.put(token, new Launch(displayId, listener));
    }

    /**
     * False while the launch is unbound, finishing or destroyed, even if the last reported state
     * was top-resumed.
     */
    static boolean isTopResumed(long token) {
        Launch launch = launches.get(token);
        return launch != null && launch.activity != null && launch.activity.topResumed
                && !launch.activity.isFinishing() && !launch.activity.isDestroyed();
    }

    static void cancel(long token) {
        // Removing first means release in onDestroy no longer finds the entry, so finished is not
        // reported for a cancelled launch.
        Launch launch = launches.remove(token);
        if (launch == null) {
            return;
        }
        if (launch.activity != null) {
            launch.activity.finishReason = "session_end";
            launch.activity.finishCover();
        } else {
            logCover("cover finish token=" + token + " reason=pending_cancel");
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        // The cover never takes focus or touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        super.onCreate(state);
        PresentationController.immersive(getWindow(), true);

        // Paint an opaque black cover and suppress the transition animation.
        View cover = new View(this);
        cover.setBackgroundColor(Color.BLACK);
        setContentView(cover);
        overridePendingTransition(0, 0);

        // A restored instance is never bound; it finishes itself.
        bind(state != null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old token's finish is logged and released before the new intent replaces it. bind
        // reads getIntent, so setIntent must come first.
        reportFinish("new_intent");
        release();
        setIntent(intent);
        bind(false);
        overridePendingTransition(0, 0);
    }

    private void bind(boolean restored) {
        // A missing extra yields token 0.
        token = getIntent().getLongExtra(TOKEN, 0);
        finishLogged = false;
        finishReason = "unexpected";
        Launch launch = launches.get(token);
        // An already-bound launch keeps its owner. Refused is reported only while the launch is
        // still unbound.
        if (restored || launch == null || launch.activity != null) {
            // Restored, unknown or already bound launches are not attached.
            finishReason = restored ? "restored" : "no_live_session";
            if (launch != null && launch.activity == null) {
                launch.listener.refused(token);
            }
            finishCover();
            return;
        }
        // Attach only on the display the launch was prepared for.
        if (getDisplay() == null || getDisplay().getDisplayId() != launch.displayId) {
            String detail = "cover refusal token=" + token + " reason=wrong_display";
            Log.w("TotkCompanion", detail);
            logCover(detail);
            launch.listener.refused(token);
            finishReason = "wrong_display";
            finishCover();
            return;
        }
        launch.activity = this;
        launch.listener.attached();
        // A top-resumed change can arrive before binding, for example before onNewIntent. It is
        // replayed here so the listener sees it.
        if (topResumed) {
            launch.listener.topResumedChanged(token, true);
        }
    }

    @Override
    public void onTopResumedActivityChanged(boolean topResumed) {
        super.onTopResumedActivityChanged(topResumed);
        this.topResumed = topResumed;
        Launch launch = launches.get(token);
        // Only the owning instance reports changes. A refused or rebound instance stays silent.
        if (launch != null && launch.activity == this) {
            launch.listener.topResumedChanged(token, topResumed);
        }
    }

    @Override
    protected void onDestroy() {
        reportFinish(finishReason);
        release();
        super.onDestroy();
    }

    private void release() {
        Launch launch = launches.get(token);
        // The ownership check keeps a refused instance's destroy from removing a launch another
        // instance holds.
        if (launch != null && launch.activity == this) {
            launches.remove(token);
            launch.listener.finished(token);
        }
    }

    private void finishCover() {
        reportFinish(finishReason);
        finishAndRemoveTask();
        // Called after finishing so the exit runs without animation.
        overridePendingTransition(0, 0);
    }

    /** Logs the finish of the current token at most once. */
    private void reportFinish(String reason) {
        // bind resets finishLogged, so this logs once per bound token.
        if (finishLogged) {
            return;
        }
        finishLogged = true;
        logCover("cover finish token=" + token + " reason=" + reason);
    }

    private static void logCover(String message) {
        // Falls back to logcat when the native logger does not take the message.
        if (!CompanionNative.logCover(message)) {
            Log.i("TotkCompanion", message);
        }
    }
}
