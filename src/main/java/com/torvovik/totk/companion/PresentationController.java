/*
 * Switches a window's system bars between hidden and shown; callers pass true to present full
 * screen and false to bring the bars back.
 */
package com.torvovik.totk.companion;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** System bar control for a window that presents full screen. */
final class PresentationController {
    private PresentationController() {
    }

    /** Hides the status and navigation bars, which then return only briefly on a swipe. */
    static void immersive(Window window, boolean hide) {
        // Window.getInsetsController throws before the decor exists; the decor's does not.
        WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
        // The swipe behavior is set only when hiding; showing the bars leaves whatever behavior
        // was set before.
        if (hide) {
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            controller.show(WindowInsets.Type.systemBars());
        }
    }
}
