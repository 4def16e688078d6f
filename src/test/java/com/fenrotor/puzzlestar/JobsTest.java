/*
 * Each test starts the launcher activity through the harness and drives it only as a player would,
 * with taps, drags, keys and the answers of the picker and camera. It then checks the game
 * thread's fields, the shared preferences and the pixels of drawn frames. Main menu buttons are
 * hit at fixed points of the 800 by 480 screen: columns at x 216 and 584, rows at y 182, 288 and
 * 393, in the order of the shown items. Drags aim at a piece corner plus 160, 96, the middle of
 * the 320 by 192 piece image that midX and midY grab.
 */
package com.fenrotor.puzzlestar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job of the game, reached the way a player reaches it. */
public class JobsTest extends GameHarness {

    /**
     * A tap in the middle leaves the intro, but input counts only once the thread has set a state
     * up, so the await comes first.
     */
    void toMainMenu() throws Exception {
        launch();
        await(INTRO);
        tap(400, 240);
        await(MAIN_MENU);
    }

    /**
     * Reads the items straight from the thread and keeps those marked to show, in array order, so
     * a menu can be compared with a list of labels.
     */
    List<String> shownItems() throws Exception {
        List<String> shown = new ArrayList<>();
        for (MenuItem item : (MenuItem[]) get("mMenuItem"))
            if (item.mShow)
                shown.add(item.mText);
        return shown;
    }

    /**
     * Robolectric's shadow of the game's SoundPool records each sound played by resource, and
     * tests can clear that record.
     */
    ShadowSoundPool sounds() throws Exception {
        return shadowOf((SoundPool) get("soundPool"));
    }

    /**
     * The harness's security manager turns System.exit into a recorded status, so this waits for
     * the game thread to exit and requires status 0.
     */
    void awaitExit() throws Exception {
        waitFor("no exit", () -> exitStatus != null);
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    @Test
    public void job01StartShowsIntroThenMainMenuAndBackQuits() throws Exception {
        launch();
        await(INTRO);
        // The view takes the whole screen that the harness gives the surface.
        assertEquals(800, view.getWidth());
        assertEquals(480, view.getHeight());
        Bitmap frame = frame();
        assertColor(0xFF1E6EC8, frame.getPixel(400, 200));
        // Counts gold pixels on the row at y 395 from x 100 to 699, meaning red above 0xC0 and
        // blue below 0x80. More than 50 means the logo is drawn.
        int gold = 0;
        for (int x = 100; x < 700; x++)
            if (Color.red(frame.getPixel(x, 395)) > 0xC0 && Color.blue(frame.getPixel(x, 395)) < 0x80)
                gold++;
        assertTrue("no logo", gold > 50);

        tap(400, 240);
        await(MAIN_MENU);
        // Back in the main menu quits the whole game.
        key(KeyEvent.KEYCODE_BACK);
        awaitExit();
    }

    @Test
    public void job02MainMenuButtonDropsAndSounds() throws Exception {
        // Sound is switched on first so that the menu sound can be heard.
        prefs().edit().putBoolean("SOUND", true).commit();
        toMainMenu();
        assertEquals(Arrays.asList("PHOTO PUZZLE", "GALLERY PUZZLE", "SOUND ON", "BEST SCORES", "ABOUT", "QUIT"), shownItems());
        // Before the touch, the ABOUT button's pixel at 216, 354 is not blue.
        assertTrue(Color.blue(frame().getPixel(216, 354)) < 0x60);

        // A touch down with no up only presses ABOUT, item 4. That plays the menu sound and
        // redraws the button in blue.
        touch(MotionEvent.ACTION_DOWN, 216, 393);
        assertTrue(((MenuItem[]) get("mMenuItem"))[4].mPressed);
        assertTrue(sounds().wasResourcePlayed(R.raw.menu));
        assertTrue(Color.blue(frame().getPixel(216, 354)) > 0x80);
    }

    @Test
    public void job03GalleryPictureBecomesThePuzzle() throws Exception {
        // A 900 by 600 picture with bands cut at x 300 and 600. Scaled by 8/9 to cover 800 by 480,
        // it becomes 800 by 533 with rows cut off, so its bands change at x 267 and 533.
        Uri picture = stripes("gallery.png", 900, 600, true, 300, 600);
        toMainMenu();
        tap(584, 182);
        GalleryActivity gallery = openGallery();
        // The gallery route reaches GalleryActivity with TYPE 0.
        assertEquals(0, gallery.getIntent().getIntExtra("TYPE", -1));
        Intent picker = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        // The picker's answer finishes GalleryActivity and stores the picture's URI as mUri before
        // the game comes back.
        assertTrue(gallery.isFinishing());
        assertEquals(picture.toString(), prefs().getString("mUri", null));
        comeBack();
        await(GAME_MENU);
        Bitmap img = (Bitmap) get("mImg");
        assertEquals(800, img.getWidth());
        assertEquals(480, img.getHeight());
        assertEquals(Arrays.asList("16", "36", "64", "100", "144", "196", "256", "400"), shownItems());
        // The left third of the picture is red, so the frame shows red at 80, 120.
        assertColor(RED, frame().getPixel(80, 120));
    }

    @Test
    public void job04CameraPhotoBecomesThePuzzle() throws Exception {
        toMainMenu();
        tap(216, 182);
        // The controller is kept so that the activity can be recreated below, as it is on a turn.
        ActivityController<GalleryActivity> opened = Robolectric.buildActivity(GalleryActivity.class, started()).setup();
        Intent camera = shadowOf(opened.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(photo.getPath());
        // The photo goes to a file in the PuzzleStar folder of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "PuzzleStar"), file.getParentFile());

        // Turned while the camera is open: no second camera, and the photo keeps its file.
        shadowOf(opened.get()).clearNextStartedActivities();
        GalleryActivity gallery = opened.recreate().get();
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());
        // The camera writes into the file named by EXTRA_OUTPUT: 640 by 480, with bands cut down
        // at y 160 and 320.
        write(bands(640, 480, false, 160, 320), file);
        // The result carries no data, so the stored URI must come from the file named before the
        // recreate.
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
        comeBack();
        await(GAME_MENU);
        assertEquals(photo.toString(), prefs().getString("mUri", null));
        Bitmap img = (Bitmap) get("mImg");
        // Scaled by 1.25 to 800 by 600, the middle 480 rows keep source rows 48 to 432. Row 10
        // comes from source row 56, which is red, and row 470 from 424, which is blue.
        assertColor(RED, img.getPixel(400, 10));
        assertColor(BLUE, img.getPixel(400, 470));
    }

    @Test
    public void job05CancelledPickerClearsThePictureAndReturnsToMainMenu() throws Exception {
        // An old URI is stored so the test can see the cancel turn it into an empty string.
        prefs().edit().putString("mUri", "file:///old.png").commit();
        toMainMenu();
        tap(584, 182);
        GalleryActivity gallery = openGallery();
        Intent picker = shadowOf(gallery).getNextStartedActivityForResult().intent;
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_CANCELED, null);
        comeBack();
        await(MAIN_MENU);
        assertEquals("", prefs().getString("mUri", null));
    }

    @Test
    public void job06SoundSettingFlipsAndIsKept() throws Exception {
        prefs().edit().putBoolean("SOUND", true).commit();
        toMainMenu();
        // SOUND sits at 216, 288. The tap flips its label and the kept setting at once.
        tap(216, 288);
        assertEquals("SOUND OFF", ((MenuItem[]) get("mMenuItem"))[2].mText);
        assertFalse(prefs().getBoolean("SOUND", true));
        sounds().clearPlayed();
        // With the record cleared, pressing ABOUT now plays nothing.
        touch(MotionEvent.ACTION_DOWN, 216, 393);
        assertFalse(sounds().wasResourcePlayed(R.raw.menu));
    }

    @Test
    public void job07BestScoresOfferTheirPictureAgain() throws Exception {
        Uri picture = stripes("best.png", 800, 480, true, 400);
        // The first slot gets a time of 42 seconds and this picture: red left half, green right
        // half.
        prefs().edit().putLong("SCORE_VALUE_0", 42).putString("SCORE_URI_0", picture.toString()).commit();
        toMainMenu();
        tap(584, 288);
        await(BEST_SCORES);
        BestScore[] scores = (BestScore[]) get("mBestScores");
        assertEquals("42 seconds", scores[0].mTextDown);
        assertEquals("N/A", scores[1].mTextDown);
        Bitmap frame = frame();
        // The slot shows its picture's red half at 100, 120, while 306, 120 is black.
        assertColor(RED, frame.getPixel(100, 120));
        assertColor(0xFF000000, frame.getPixel(306, 120));

        // A tap on the black point leaves the state as it is. The tap at 120, 120 opens the game
        // menu for the slot's picture, whose right half is green.
        tap(306, 120);
        assertEquals(BEST_SCORES, (int) get("mState"));
        tap(120, 120);
        await(GAME_MENU);
        assertColor(GREEN, ((Bitmap) get("mImg")).getPixel(600, 240));
    }

    @Test
    public void job08AboutShowsItsImageAndReturns() throws Exception {
        toMainMenu();
        tap(216, 393);
        await(ABOUT);
        // The about image is drawn, and a tap anywhere in the middle goes back.
        assertColor(0xFF8C3CAA, frame().getPixel(200, 144));
        tap(400, 240);
        await(MAIN_MENU);
    }

    @Test
    public void job09QuitShowsTheEndThenSavesAndExits() throws Exception {
        toMainMenu();
        // QUIT at 584, 393 shows END first, and only the tap there saves and exits.
        tap(584, 393);
        await(END);
        tap(400, 240);
        awaitExit();
        // INTRO is saved as the next state, so a new start begins at the intro, and the sound
        // setting is written too.
        assertEquals(INTRO, prefs().getInt("mNextState", 0));
        assertTrue(prefs().contains("SOUND"));
    }

    @Test
    public void job10NewPuzzleCutsAndScattersThePieces() throws Exception {
        // The stored best of 42 becomes the best to beat for the new puzzle.
        prefs().edit().putLong("SCORE_VALUE_0", 42).commit();
        play16();
        assertEquals(42L, get("mCurrentBestScore"));
        Part[][] p = parts();
        // p[n][m] is column n and row m. Flat sides lie exactly on the outer edge: top for row 0,
        // right for column 3, bottom for row 3, left for column 0. Each shared side is the
        // negative of its neighbour's, so a tab meets a gap.
        for (int n = 0; n < 4; n++) {
            for (int m = 0; m < 4; m++) {
                int[] s = sides(p[n][m]);
                assertEquals(m == 0, s[0] == 0);
                assertEquals(n == 3, s[1] == 0);
                assertEquals(m == 3, s[2] == 0);
                assertEquals(n == 0, s[3] == 0);
                if (m < 3)
                    assertEquals(-s[2], sides(p[n][m + 1])[0]);
                if (n < 3)
                    assertEquals(-s[1], sides(p[n + 1][m])[3]);
                // Scattered pieces are never closer than 320 across and 192 down at once, so no
                // two images overlap.
                for (Part other : pieceList())
                    assertTrue(other == p[n][m] || Math.abs(other.x - p[n][m].x) >= 320 || Math.abs(other.y - p[n][m].y) >= 192);
            }
        }
        // The clock starts counting once play begins.
        waitFor("no count", () -> (long) get("mScoreValue") >= 1);
    }

    /** A piece's sides as cut, before any turn: top, right, bottom, left. */
    static int[] sides(Part part) {
        // A turned piece holds its cut top in side3 and its cut right in side4, so both cases give
        // the same order.
        return part.mRotated ? new int[]{part.side3, part.side4, part.side1, part.side2} : new int[]{part.side1, part.side2, part.side3, part.side4};
    }

    @Test
    public void job11LockedSizesShowTheBuyScreen() throws Exception {
        launch();
        pickPicture(stripes("gate.png", 800, 480, true, 400));
        // The sizes at 493, 120 and 680, 336 both lead to BUY. There, 216, 393 goes back to the
        // game menu, and 584, 393 opens the store page and exits with status 0.
        tap(493, 120);
        await(BUY);
        tap(216, 393);
        await(GAME_MENU);
        tap(680, 336);
        await(BUY);
        assertTrue((boolean) get("mFree"));
        tap(584, 393);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenrotor.puzzlestar", store.getDataString());
        awaitExit();
    }

    /** Finds two pieces whose tabs fit when the second one lies right of the first. */
    Part[] fittingPair(boolean fit) throws Exception {
        // Tries every ordered pair of pieces. A flat left side never counts, and with fit false
        // the pair found has facing sides that don't fit.
        for (Part left : pieceList())
            for (Part right : pieceList())
                if (left != right && right.side4 != 0 && (right.side4 == -left.side2) == fit)
                    return new Part[]{left, right};
        throw new AssertionError("no pair");
    }

    @Test
    public void job12DraggedPieceSnapsToItsNeighbourAndTheyMoveTogether() throws Exception {
        prefs().edit().putBoolean("SOUND", true).commit();
        play16();
        Part[] pair = fittingPair(true);
        // The place beside pair[0] at 100, 60 is one 200 wide body to the right, at 300, 60.
        // Landing at 320, 70 is 20 right and 10 low of it, and the piece snaps there with the
        // drop_ok sound.
        place(pair[0], 100, 60);
        place(pair[1], 450, 60);
        drag(midX(pair[1]), midY(pair[1]), 320 + 160, 70 + 96);
        assertEquals(300, pair[1].x);
        assertEquals(60, pair[1].y);
        assertTrue(sounds().wasResourcePlayed(R.raw.drop_ok));

        // Dragging pair[0] down 100 moves the joined pair[1] with it.
        drag(midX(pair[0]), midY(pair[0]), midX(pair[0]), midY(pair[0]) + 100);
        assertEquals(160, pair[0].y);
        assertEquals(300, pair[1].x);
        assertEquals(160, pair[1].y);
    }

    @Test
    public void job13TapTurnsAFreePieceButNotAJoinedOne() throws Exception {
        play16();
        // b is the piece to the right of a in the solved picture.
        Part a = parts()[0][0];
        Part b = parts()[1][0];
        place(a, 100, 60);
        boolean turned = a.mRotated;
        int side1 = a.side1, side2 = a.side2;
        // A tap turns a free piece half round, so its top and right sides become its bottom and
        // left.
        tap(midX(a), midY(a));
        waitFor("not turned", () -> a.mRotated != turned);
        assertEquals(side1, a.side3);
        assertEquals(side2, a.side4);

        // Put 200 right of a, as in the next test where the two move as one, b does not start a
        // turn when tapped.
        place(b, 300, 60);
        tap(midX(b), midY(b));
        assertFalse((boolean) get("mPartRotating"));
    }

    @Test
    public void job14LongTouchTakesOnePieceOutOfItsGroup() throws Exception {
        play16();
        Part a = parts()[0][0];
        Part b = parts()[1][0];
        place(a, 100, 60);
        place(b, 300, 60);
        // Touching b also sets a moving with it. Holding the touch takes b out of the group, and a
        // then stops moving.
        touch(MotionEvent.ACTION_DOWN, midX(b), midY(b));
        assertTrue(a.mMoving);
        waitFor("still in the group", () -> !a.mMoving);
        // The finger moves from 460, 156 down by 100, so b's corner goes from y 60 to 160 while a
        // stays where it is.
        touch(MotionEvent.ACTION_MOVE, 460, 256);
        touch(MotionEvent.ACTION_UP, 460, 256);
        assertEquals(160, b.y);
        assertEquals(60, a.y);
    }

    @Test
    public void job15BoardPansFlingsAndZooms() throws Exception {
        play16();
        int boardX = (int) get("mBoardX");
        int pieceX = parts()[0][0].x;
        // A slow drag on the empty board pans the board and every piece by the same 100 to the
        // left.
        drag(400, 150, 300, 100);
        assertEquals(boardX - 100, (int) get("mBoardX"));
        assertEquals(pieceX - 100, parts()[0][0].x);

        // The same swipe with no pause is a fling. mAutoPan keeps the board moving past 300 to the
        // left.
        touch(MotionEvent.ACTION_DOWN, 400, 150);
        touch(MotionEvent.ACTION_MOVE, 200, 150);
        touch(MotionEvent.ACTION_UP, 200, 150);
        assertTrue((boolean) get("mAutoPan"));
        waitFor("no fling", () -> (int) get("mBoardX") < boardX - 300);

        float step = (float) get("mZoomInc");
        // 750, 340 zooms out one step and 750, 430 zooms back in to a factor of 1.
        tap(750, 340);
        assertEquals(1 - step, (float) get("mZoomFactorInc"), 1e-4);
        tap(750, 430);
        assertEquals(1, (float) get("mZoomFactorInc"), 1e-4);
    }

    @Test
    public void job16MenuShowsAndHidesTheSolution() throws Exception {
        play16();
        // The menu key shows the solution, whose middle band makes the centre green. Pressing it
        // again hides it, as do back and a tap. Back does this without pausing the game.
        key(KeyEvent.KEYCODE_MENU);
        assertColor(GREEN, frame().getPixel(400, 240));
        key(KeyEvent.KEYCODE_MENU);
        assertFalse((boolean) get("mShowSolution"));
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse((boolean) get("mShowSolution"));
        assertEquals(RUNNING, (int) get("mState"));
        key(KeyEvent.KEYCODE_MENU);
        tap(400, 150);
        assertFalse((boolean) get("mShowSolution"));
    }

    @Test
    public void job17LastPieceInPlaceWinsAndKeepsTheTime() throws Exception {
        Uri picture = play16();
        Part[][] p = parts();
        // Every piece is laid out in its solved place, 200 by 120 apart, except p[0][0], which is
        // parked at 0, 0.
        for (int n = 0; n < 4; n++)
            for (int m = 0; m < 4; m++)
                place(p[n][m], 300 + 200 * n, 150 + 120 * m);
        place(p[0][0], 0, 0);
        waitFor("no count", () -> (long) get("mScoreValue") >= 1);

        // Grabbing its middle at 160, 96 and letting go at 460, 246 puts p[0][0]'s corner at 300,
        // 150, its place.
        drag(160, 96, 460, 246);
        await(WIN);
        // On a win the solved picture lines up with the screen, four 200 by 120 bodies filling 800
        // by 480. The image corner lies 60, 36 outside its body, hence -60, -36.
        assertEquals(-60, p[0][0].x);
        assertEquals(-36, p[0][0].y);
        long best = prefs().getLong("SCORE_VALUE_0", 0);
        assertTrue(best >= 1 && best <= (long) get("mScoreValue"));
        assertEquals(picture.toString(), prefs().getString("SCORE_URI_0", null));
        tap(400, 240);
        await(MAIN_MENU);
    }

    @Test
    public void job18PauseMenuStopsTheCounterAndResumes() throws Exception {
        play16();
        key(KeyEvent.KEYCODE_BACK);
        await(PAUSE_MENU);
        assertEquals(Arrays.asList("SOUND OFF", "RESUME", "RESTART", "QUIT THIS PUZZLE"), shownItems());
        long score = (long) get("mScoreValue");
        // While paused for 2.5 seconds, the count grows by at most one.
        Thread.sleep(2500);
        assertTrue((long) get("mScoreValue") <= score + 1);
        // The pause menu's sound item flips the setting too.
        tap(216, 288);
        assertEquals("SOUND ON", ((MenuItem[]) get("mMenuItem"))[2].mText);

        key(KeyEvent.KEYCODE_BACK);
        await(RUNNING);
        waitFor("no count", () -> (long) get("mScoreValue") > score + 1);
    }

    @Test
    public void job19LostFocusSavesThePuzzleAndYesResumesIt() throws Exception {
        play16();
        set("mScoreValue", 77L);
        List<String> before = pieces();
        // Losing window focus pauses the game and saves it, with RESUME_MENU as the next state.
        controller.windowFocusChanged(false);
        await(PAUSE_MENU);
        assertEquals(RESUME_MENU, prefs().getInt("mNextState", 0));
        int boardX = (int) get("mBoardX");

        relaunch();
        await(RESUME_MENU);
        // 584, 393 answers yes in the resume menu.
        tap(584, 393);
        await(RUNNING);
        assertEquals(before, pieces());
        assertEquals(boardX, (int) get("mBoardX"));
        assertTrue((long) get("mScoreValue") >= 77);
    }

    /**
     * Gives each piece's place, turn and sides in parts order, so that a saved game can be
     * compared before and after.
     */
    List<String> pieces() throws Exception {
        List<String> pieces = new ArrayList<>();
        for (Part part : pieceList())
            pieces.add(part.x + "," + part.y + "," + part.mRotated + "," + part.side1 + part.side2 + part.side3 + part.side4);
        return pieces;
    }
}
