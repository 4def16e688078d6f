/*
 * Starts the game as a device does, under Robolectric (not part of the game): the launcher
 * activity on the display stand-in, surfaceCreated and surfaceChanged, the taps given as
 * -Dtaps="x,y;x,y", and the last frame written to target/screen.png. The README gives the command.
 */
package com.fenrotor.puzzlestar.stubs;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.fenrotor.puzzlestar.PuzzleStar;
import com.fenrotor.puzzlestar.PuzzleStarView;
import com.fenrotor.puzzlestar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the game from the test thread and sleeps a second after setup and after each tap, which
 * gives the game thread time to post a frame before the last one is read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

    @Test
    public void start() throws Exception {
        PuzzleStar activity = Robolectric.buildActivity(PuzzleStar.class).setup().get();
        PuzzleStarView view = activity.findViewById(R.id.puzzlestar);
        ShadowDisplaySurfaceView.Screen screen = (ShadowDisplaySurfaceView.Screen) shadowOf(view).getFakeSurfaceHolder();

        // Robolectric calls no surface callbacks by itself, unlike a device's system, so they are
        // called here.
        for (SurfaceHolder.Callback callback : screen.getCallbacks())
            callback.surfaceCreated(screen);
        screen.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        Thread.sleep(1000);

        for (String tap : System.getProperty("taps", "").split(";")) {
            if (tap.isEmpty())
                continue;
            String[] xy = tap.split(",");
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
            Thread.sleep(1000);
        }

        Bitmap frame = screen.lastFrame();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (SurfaceHolder.Callback callback : screen.getCallbacks())
            callback.surfaceDestroyed(screen);
    }
}
