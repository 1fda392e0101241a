/*
 * Exercises DuoSurfaceView under Robolectric. It covers how prepare unpacks files into the app's
 * files directory on a background thread, and how the native host handles a surface and
 * multi-pointer touches. prepare returns before the unpack ends, so the tests find the worker by
 * its thread name and join it before they check any files.
 */
package com.torvovik.totk.companion;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class DuoSurfaceViewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void joinUnpack() throws InterruptedException {
        // If the thread has already ended or was never started, nothing is joined. The 10 second
        // bound keeps a stuck unpack from hanging the run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("duo-unpack")) {
                thread.join(10000);
            }
        }
    }

    /** A touch with pointers 0 to count - 1, the action acting on the last of them. */
    private static MotionEvent touch(int action, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + i;
            coords[i].y = 20 + i;
        }
        // The last pointer's index goes into the action's index bits. For example, POINTER_DOWN
        // with count 2 puts index 1 there, so pointer 1 is the one going down.
        int masked = action | (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Pointer i sits at (10 + i, 20 + i), with x and y precision 1 and every other field 0.
        return MotionEvent.obtain(0, 0, masked, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void prepareUnpacksOncePerStamp() throws InterruptedException, IOException {
        File out = new File(app.getFilesDir(), "duo");
        DuoSurfaceView.prepare(app);
        joinUnpack();
        // Both an unpacked file and the .ready stamp must exist after the first unpack.
        assertTrue(new File(out, "placeholder.txt").isFile());
        assertTrue(new File(out, ".ready").isFile());
        // An unchanged stamp leaves the unpacked copy alone.
        File marker = new File(out, "marker");
        // marker is not one of the unpacked files, so it survives only if the second prepare skips
        // the unpack.
        assertTrue(marker.createNewFile());
        DuoSurfaceView.prepare(app);
        joinUnpack();
        assertTrue(marker.isFile());
    }

    @Test
    public void nativeHostTakesSurfaceAndTouches() {
        // available also loads the native library, so it must be true before the view is used.
        assertTrue(DuoSurfaceView.available());
        DuoSurfaceView view = new DuoSurfaceView(app);
        // Touches are sent after surfaceChanged has given the host a surface, and each one, the
        // cancel included, must be consumed.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 800, 480);
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1)));
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 2)));
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 2)));
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1)));
        view.surfaceDestroyed(view.getHolder());
    }
}
