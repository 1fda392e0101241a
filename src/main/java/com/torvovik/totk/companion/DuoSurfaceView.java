/*
 * Loads the native duo_host library once per process and forwards this view's surface and current
 * touch pointers to it, while prepare copies the bundled "duo" asset tree into private storage on
 * a low-priority thread. The surface and touch callbacks do nothing when the library failed to
 * load. Unpacking is skipped when the ".ready" stamp matches the package's version code and update
 * time. Otherwise the stamp is deleted first, so an unpack that fails leaves no stamp and runs
 * again on the next call.
 */
package com.torvovik.totk.companion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Surface view that hands its surface and touches to the native duo host.
 */
public final class DuoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "TotkDuo";

    /**
     * Reused buffers shared by every touch event; at most 16 pointers are reported and any beyond
     * that are dropped.
     */
    private final int[] ids = new int[16];
    private final float[] xs = new float[16];
    private final float[] ys = new float[16];
    /**
     * Written only by the static initializer; when false, no native method of this class is
     * called.
     */
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("duo_host");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
    }

    public DuoSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setZOrderOnTop(true);
        getHolder().addCallback(this);
    }

    /** Whether the native host library loaded. */
    static boolean available() {
        return loaded;
    }

    /** Unpack the bundled "duo" assets to private storage on a background thread. */
    static void prepare(Context context) {
        Context app = context.getApplicationContext();
        File out = new File(app.getFilesDir(), "duo");
        // Version code plus update time identifies the unpacked copy.
        File ready = new File(out, ".ready");
        // If package info cannot be read, the stamp is "?", which still matches an earlier "?"
        // stamp.
        String id = "?";
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            id = pi.getLongVersionCode() + ":" + pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            if (ready.isFile() && id.equals(new String(
                    Files.readAllBytes(ready.toPath()), StandardCharsets.UTF_8))) {
                return;
            }
        } catch (IOException ignored) {}
        // If the stale stamp cannot be removed, prepare gives up rather than unpack while a stamp
        // could still claim an old copy is current.
        if (ready.exists() && !ready.delete()) {
            Log.w(TAG, "could not clear " + ready);
            return;
        }
        final String stamp = id;
        Thread unpack = new Thread(() -> {
            try {
                // Wiping the old copy first keeps files that are no longer in the assets from
                // lingering.
                delete(out);
                copy(app.getAssets(), "duo", out);
                Files.write(ready.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "companion package not unpacked; the second screen stays empty", e);
            }
        }, "duo-unpack");
        unpack.setPriority(Thread.MIN_PRIORITY);
        unpack.start();
    }

    /**
     * Depth-first, so children are removed before their directory; a failed File.delete is
     * ignored.
     */
    private static void delete(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        path.delete();
    }

    private static void copy(AssetManager assets, String asset, File dst) throws IOException {
        // A path with a non-empty listing is treated as a directory and mirrored with mkdirs; any
        // other path is copied as a file in 64 KiB chunks.
        String[] children = assets.list(asset);
        if (children != null && children.length > 0) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("cannot create " + dst);
            }
            for (String child : children) {
                copy(assets, asset + "/" + child, new File(dst, child));
            }
            return;
        }
        try (InputStream in = assets.open(asset);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static native void nativeSurface(Surface surface, int width, int height);

    private static native void nativeTouch(int[] ids, float[] xs, float[] ys, int count);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (loaded) {
            nativeSurface(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (loaded) {
            // A null surface with a 0x0 size tells the native host that the surface is gone.
            nativeSurface(null, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!loaded) {
            return false;
        }
        int action = event.getActionMasked();
        // On an up event the lifting pointer is still in the event, so its index is skipped. For
        // example, with two fingers down and index 1 lifting, only pointer 0 is reported.
        int skip = action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_UP ? event.getActionIndex() : -1;
        // A cancel reports no pointers at all.
        int count = 0;
        if (action != MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < event.getPointerCount() && count < ids.length; i++) {
                if (i == skip) {
                    continue;
                }
                ids[count] = event.getPointerId(i);
                xs[count] = event.getX(i);
                ys[count] = event.getY(i);
                count++;
            }
        }
        // The whole current pointer set is sent on every event; the count is 0 after the last
        // finger lifts or on a cancel.
        nativeTouch(ids, xs, ys, count);
        return true;
    }
}
