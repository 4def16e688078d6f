/*
 * Stand-in for the device's display, not part of the game. Robolectric's SurfaceView holder hands
 * out no canvas, so the game thread's doDraw would draw nothing. This shadow gives each SurfaceView
 * a holder whose lockCanvas returns a canvas on a bitmap the size of the screen; the frame drawn
 * there is shown, and can be read, once the game posts it.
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

    /** The display's holder: a frame is drawn on a back buffer and shown when it is posted. */
    public static class Screen extends FakeSurfaceHolder {
        private Bitmap back;
        private Bitmap shown;
        private int posted;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            if (back == null) {
                DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
                back = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap drawn = back;
            back = shown;
            shown = drawn;
            posted++;
        }

        /** How many frames have been posted. */
        public synchronized int posted() {
            return posted;
        }

        /** A copy of the last frame posted, or null before the first one. */
        public synchronized Bitmap lastFrame() {
            return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
