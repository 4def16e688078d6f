/*
 * Sets up exact positions, sides and field values, often by reflection, and calls the thread's
 * methods directly to check the rules the jobs rely on. It covers snapping and its window, drops
 * onto a piece or past the board's edge, and a win with the layout turned half round. It also
 * covers reading and cropping pictures, resuming from incomplete saves, back in every state, and
 * pictures or a camera that fail.
 */
package com.fenrotor.puzzlestar;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends GameHarness {

    @Test
    public void snapNeedsFacingTabsThatFitWithinTheWindow() throws Exception {
        play16();
        // The real sides of these pieces are overwritten below, so only the values the test sets
        // matter.
        Part still = parts()[0][0];
        Part moving = parts()[1][1];
        place(still, 100, 60);
        place(moving, 450, 60);
        still.side2 = 1;
        // The touch stays down, so each MOVE below puts the piece somewhere without a drop.
        touch(MotionEvent.ACTION_DOWN, midX(moving), midY(moving));

        // moving's left side, where it lands (x, y), where it ends up
        int[][] cases = {
                {-1, 320, 70, 300, 60},
                {-1, 370, 70, 370, 70},
                {-1, 320, 100, 320, 100},
                {1, 320, 70, 320, 70},
                {0, 320, 70, 320, 70},
        };
        // The place beside still is 300, 60. Landing 20, 10 off snaps there. Landing 70 off across
        // or 40 off down stays put. Two tabs, or two flat sides, never join. mProximityFound is
        // true exactly when the snap moved the piece.
        for (int[] c : cases) {
            moving.side4 = c[0];
            still.side2 = c[0] == 0 ? 0 : 1;
            touch(MotionEvent.ACTION_MOVE, c[1] + 160, c[2] + 96);
            assertEquals(c[3], moving.x);
            assertEquals(c[4], moving.y);
            assertEquals(c[3] != c[1], get("mProximityFound"));
        }

        // The same rule below: still's bottom tab meets moving's top gap, and landing at 110, 190
        // snaps to 100, 180, one 120 high body lower.
        still.side3 = 1;
        moving.side1 = -1;
        touch(MotionEvent.ACTION_MOVE, 110 + 160, 190 + 96);
        assertEquals(100, moving.x);
        assertEquals(180, moving.y);
    }

    @Test
    public void dropOnAPieceOrOffTheBoardIsUndone() throws Exception {
        prefs().edit().putBoolean("SOUND", true).commit();
        play16();
        Part still = parts()[0][0];
        Part moving = parts()[1][1];
        place(still, 100, 60);
        place(moving, 450, 60);
        // Landing at 150, 70 overlaps still, so the drop is undone back to 450, 60 with the
        // drop_bad sound.
        drag(midX(moving), midY(moving), 150 + 160, 70 + 96);
        assertEquals(450, moving.x);
        assertEquals(60, moving.y);
        assertTrue(shadowOf((SoundPool) get("soundPool")).wasResourcePlayed(R.raw.drop_bad));

        int boardX = (int) get("mBoardX");
        int bottom = (int) get("mBoardY") + (int) get("mBoardHeight");
        moving.mMoving = true;
        // A moving piece may stick out 60 past the board's left edge, but not 61.
        place(moving, boardX - 60, 60);
        assertTrue((boolean) call("moveOutOfLimitsAllowed"));
        place(moving, boardX - 61, 60);
        assertFalse((boolean) call("moveOutOfLimitsAllowed"));
        // At bottom minus 155, the 192 high image ends 37 below the board, which is refused.
        place(moving, 450, bottom - 155);
        assertFalse((boolean) call("moveOutOfLimitsAllowed"));
        moving.mMoving = false;
    }

    @Test
    public void winCountsEitherWayRoundAndKeepsTheLowerTime() throws Exception {
        prefs().edit().putLong("SCORE_VALUE_0", 5).putString("SCORE_URI_0", "file:///five.png").commit();
        play16();
        Part[][] p = parts();
        // The solved layout turned half round: p[3][3] comes first at 300, 240 and p[0][0] last at
        // 900, 600.
        for (int n = 0; n < 4; n++)
            for (int m = 0; m < 4; m++)
                place(p[n][m], 900 - 200 * n, 600 - 120 * m);
        // One pixel off, and the game goes on running.
        place(p[0][0], 900, 601);
        call("checkWinState");
        assertEquals(RUNNING, (int) get("mState"));

        place(p[0][0], 900, 600);
        set("mScoreValue", 50L);
        call("checkWinState");
        assertEquals(WIN, (int) get("mState"));
        assertEquals(-60, p[3][3].x);
        assertEquals(-36, p[3][3].y);
        assertEquals(5, prefs().getLong("SCORE_VALUE_0", 0));

        // 3 beats 5, so slot 0 takes both the new time and its URI.
        thread().saveBestScore("file:///three.png", 3, 0);
        assertEquals(3, prefs().getLong("SCORE_VALUE_0", 0));
        assertEquals("file:///three.png", prefs().getString("SCORE_URI_0", null));

        // The win screen loses its surface while drawn: its frame ends before the pieces are freed.
        await(WIN);
        Throwable[] crash = new Throwable[1];
        // Any exception that ends the thread is caught here, so a crash while the surface goes
        // shows up as a non-null value.
        thread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        surface(false);
        thread().join(20000);
        assertNull(crash[0]);
    }

    @Test
    public void readBitmapScalesAndCentreCropsOrGivesNull() throws Exception {
        launch();
        await(INTRO);
        // 1600 by 400 is scaled by 1.2 to 1920 by 480. The middle 800 keeps source x 467 to 1133,
        // so x 10, 400 and 790 read source 475, 800 and 1125: red, green, blue.
        assertReadInBands(stripes("wide.png", 1600, 400, true, 500, 1100), true);
        // 300 by 900 is scaled by 8/3 to 800 by 2400. The middle 480 keeps source y 360 to 540, so
        // y 10, 240 and 470 read 364, 450 and 536.
        assertReadInBands(stripes("tall.png", 300, 900, false, 370, 530), false);

        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "text.png");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a picture");
        }
        // A file that is no picture and a file that is missing both give null.
        assertNull(call("readBitmap", Uri.fromFile(text), 800, 480));
        assertNull(call("readBitmap", Uri.fromFile(new File(text.getParent(), "gone.png")), 800, 480));
    }

    /** The picture, read to the screen's size, keeps only the middle of its outer bands. */
    void assertReadInBands(Uri picture, boolean across) throws Exception {
        Bitmap read = (Bitmap) call("readBitmap", picture, 800, 480);
        assertEquals(800, read.getWidth());
        assertEquals(480, read.getHeight());
        int[] at = across ? new int[]{10, 400, 790} : new int[]{10, 240, 470};
        int[] colors = {RED, GREEN, BLUE};
        for (int i = 0; i < 3; i++)
            assertColor(colors[i], across ? read.getPixel(at[i], 240) : read.getPixel(400, at[i]));
    }

    @Test
    public void resumeWithMissingKeysGoesToTheMainMenu() throws Exception {
        play16();
        controller.windowFocusChanged(false);
        await(PAUSE_MENU);
        int x = prefs().getInt("PART_3_3_X", 0);
        // With one saved key gone, yes in the resume menu falls back to the main menu.
        prefs().edit().remove("PART_3_3_X").commit();
        relaunch();
        await(RESUME_MENU);
        tap(584, 393);
        await(MAIN_MENU);

        // The missing key is restored and a side key removed, with the same result.
        prefs().edit().putInt("PART_3_3_X", x).remove("PART_0_0_SIDE1").commit();
        relaunch();
        await(RESUME_MENU);
        tap(584, 393);
        await(MAIN_MENU);
    }

    @Test
    public void backInEachStateAndInputBeforeTheStateIsSetUp() throws Exception {
        launch();
        await(INTRO);
        // The game thread is stopped so that its loop cannot change the states each case sets by
        // hand.
        stopGame();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Each pair gives the state before back and the state after it.
        int[][] cases = {
                {INTRO, QUIT}, {MAIN_MENU, QUIT}, {GAME_MENU, MAIN_MENU}, {BEST_SCORES, MAIN_MENU},
                {ABOUT, MAIN_MENU}, {WIN, MAIN_MENU}, {PAUSE_MENU, RUNNING}, {RUNNING, PAUSE_MENU},
                {RESUME_MENU, QUIT}, {BUY, QUIT}, {END, QUIT},
        };
        for (int[] c : cases) {
            set("mState", c[0]);
            set("mRunningState", c[0]);
            assertTrue(thread().doKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(c[1], (int) get("mState"));
        }

        set("mState", RUNNING);
        set("mRunningState", RUNNING);
        set("mShowSolution", true);
        // Back while the solution is shown only hides it, and the game keeps running.
        assertTrue(thread().doKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(RUNNING, (int) get("mState"));
        assertFalse((boolean) get("mShowSolution"));

        set("mState", MAIN_MENU);
        set("mRunningState", MAIN_MENU);
        // A repeated back, from a held key, is not handled.
        assertFalse(thread().doKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
        assertEquals(MAIN_MENU, (int) get("mState"));

        set("mState", INTRO);
        assertFalse(thread().doKeyDown(KeyEvent.KEYCODE_BACK, back));
        thread().doTouchUp(400, 240);
        assertEquals(INTRO, (int) get("mState"));
    }

    @Test
    public void pictureThatNoLongerOpensOrCameraThatCannotStart() throws Exception {
        // RESTART reloads the picture on the game thread; the message still shows.
        new File(play16().getPath()).delete();
        key(KeyEvent.KEYCODE_BACK);
        await(PAUSE_MENU);
        tap(584, 288);
        await(MAIN_MENU);
        // The message is shown through the main looper, so its pending work is run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error loading image!", ShadowToast.getTextOfLatestToast());
        stopGame();
        shadowOf(controller.get()).clearNextStartedActivities();

        // A saved game menu whose picture is missing falls back to the main menu with the same
        // message.
        prefs().edit().putString("mUri", "file:///gone.png").putInt("mNextState", GAME_MENU).commit();
        launch();
        await(MAIN_MENU);
        assertEquals("Error loading image!", ShadowToast.getTextOfLatestToast());

        // Robolectric now refuses intents that no activity resolves, so the camera cannot start
        // and GalleryActivity shows its message and finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(216, 182);
        GalleryActivity gallery = openGallery();
        assertEquals("Unable to start the camera!", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void edgeDragMovesTheBoardAndZoomStopsAtTheBoard() throws Exception {
        play16();
        Part part = parts()[0][0];
        place(part, 300, 60);
        int boardX = (int) get("mBoardX");
        // Dragging the piece's middle to 790, 156, near the right edge, sets mAutoMove, which
        // shifts the board by at least 200.
        touch(MotionEvent.ACTION_DOWN, 460, 156);
        touch(MotionEvent.ACTION_MOVE, 790, 156);
        assertTrue((boolean) get("mAutoMove"));
        waitFor("board still", () -> (int) get("mBoardX") <= boardX - 200);
        touch(MotionEvent.ACTION_UP, 790, 156);

        // More zoom-out taps than needed. The factor stops where the board and both of its borders
        // just fill the 800 wide screen.
        for (int i = 0; i < 6; i++)
            tap(750, 340);
        assertEquals(800f / (2 * (int) get("mBoardExtraBorder") + (int) get("mBoardWidth")), (float) get("mZoomFactorInc"), 1e-4);
    }
}
