/*
 * Stand-in for the device's display, not part of the game. Robolectric's SurfaceView holder hands
 * out no canvas, so the game thread's doDraw would draw nothing. This shadow gives each SurfaceView
 * a holder whose lockCanvas returns a canvas on a bitmap the size of the screen, at the display's
 * refresh rate; the frame drawn there is shown, and can be read, once the game posts it.
 */
package com.fenrotor.puzzlestar.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    private final Screen screen = new Screen();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return screen;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return screen;
    }

    /**
     * The display's holder: a frame is drawn on a back buffer and shown when it is posted. Like a
     * device's, it hands out the next canvas only at the display's next refresh.
     */
    public static class Screen extends FakeSurfaceHolder {
        private static final long REFRESH_MILLIS = 16;
        private final Object buffers = new Object();
        private Bitmap back;
        private Bitmap shown;
        private int posted;
        private long postedAt;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            long wait;
            synchronized (buffers) {
                wait = postedAt + REFRESH_MILLIS - System.nanoTime() / 1000000;
                if (back == null) {
                    DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
                    back = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
                }
            }
            try {
                if (wait > 0)
                    Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (buffers) {
                return new Canvas(back);
            }
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (buffers) {
                Bitmap drawn = back;
                back = shown;
                shown = drawn;
                posted++;
                postedAt = System.nanoTime() / 1000000;
            }
        }

        /** How many frames have been posted. */
        public int posted() {
            synchronized (buffers) {
                return posted;
            }
        }

        /** A copy of the last frame posted, or null before the first one. */
        public Bitmap lastFrame() {
            synchronized (buffers) {
                return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
    }
}
