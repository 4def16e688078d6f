package com.fenrotor.puzzlestar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.fenrotor.puzzlestar.PuzzleStarView.PuzzleStarThread;
import com.fenrotor.puzzlestar.stubs.ShadowDisplaySurfaceView.Screen;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the player's and the host's part: starts the launcher activity, delivers the surface
 * callbacks as a device does, touches and presses keys through the activity, answers the picker
 * and the camera, and reads what the game thread holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHarness {
    static final int INTRO = PuzzleStarThread.STATE_INTRO;
    static final int MAIN_MENU = PuzzleStarThread.STATE_MAIN_MENU;
    static final int GAME_MENU = PuzzleStarThread.STATE_GAME_MENU;
    static final int PAUSE_MENU = PuzzleStarThread.STATE_PAUSE_MENU;
    static final int RUNNING = PuzzleStarThread.STATE_RUNNING;
    static final int BEST_SCORES = PuzzleStarThread.STATE_BEST_SCORES;
    static final int RESUME_MENU = PuzzleStarThread.STATE_RESUME_MENU;
    static final int WIN = PuzzleStarThread.STATE_WIN;
    static final int ABOUT = PuzzleStarThread.STATE_ABOUT;
    static final int QUIT = PuzzleStarThread.STATE_QUIT;
    static final int BUY = PuzzleStarThread.STATE_BUY;
    static final int END = PuzzleStarThread.STATE_END;

    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

    /** The status of the last System.exit the game asked for, or null. */
    static volatile Integer exitStatus;

    ActivityController<PuzzleStar> controller;
    PuzzleStarView view;
    Screen screen;

    @BeforeClass
    public static void guardExit() {
        // quit() ends the process; here it only records the status, so the test run goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void unguardExit() {
        System.setSecurityManager(null);
    }

    @After
    public void stopGame() throws Exception {
        if (view != null && view.getThread() != null) {
            surface(false);
            thread().join(20000);
        }
        exitStatus = null;
    }

    /** The game goes away with its surface and is started again. */
    void relaunch() throws Exception {
        stopGame();
        launch();
    }

    /** Starts the launcher activity and gives its view a surface. */
    void launch() {
        controller = Robolectric.buildActivity(PuzzleStar.class).setup();
        view = controller.get().findViewById(R.id.puzzlestar);
        screen = (Screen) shadowOf(view).getFakeSurfaceHolder();
        surface(true);
        screen.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
    }

    void surface(boolean created) {
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            if (created)
                callback.surfaceCreated(screen);
            else
                callback.surfaceDestroyed(screen);
        }
    }

    PuzzleStarThread thread() {
        return view.getThread();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits, with a generous limit, until the condition holds. */
    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.nanoTime() / 1000000 + 20000;
        while (!condition.holds()) {
            if (System.nanoTime() / 1000000 > end)
                fail(what);
            Thread.sleep(5);
        }
    }

    /** Waits until the game thread has set up the given state. */
    void await(int state) throws Exception {
        waitFor("state " + state, () -> (int) get("mState") == state && (int) get("mRunningState") == state);
    }

    /** A frame drawn after this call. */
    Bitmap frame() throws Exception {
        int n = screen.posted();
        waitFor("no frame drawn", () -> screen.posted() >= n + 2);
        return screen.lastFrame();
    }

    static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Drags from one point to another and lets go, slowly enough not to count as a tap. */
    void drag(int x0, int y0, int x1, int y1) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        Thread.sleep(300);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    boolean key(int keyCode) {
        return controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("edba.PuzzleStar", 0);
    }

    /** A PNG file of bands in red, green and blue, cut at the given offsets across or down. */
    static Uri stripes(String name, int width, int height, boolean across, int... cuts) throws Exception {
        return Uri.fromFile(write(bands(width, height, across, cuts), new File(RuntimeEnvironment.getApplication().getFilesDir(), name)));
    }

    static Bitmap bands(int width, int height, boolean across, int... cuts) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {RED, GREEN, BLUE};
        int from = 0;
        for (int i = 0; i <= cuts.length; i++) {
            int to = i < cuts.length ? cuts[i] : (across ? width : height);
            paint.setColor(colors[i]);
            if (across)
                canvas.drawRect(from, 0, to, height, paint);
            else
                canvas.drawRect(0, from, width, to, paint);
            from = to;
        }
        return bitmap;
    }

    static File write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The activity the game started last, waiting for it as the game thread starts it. */
    Intent started() throws Exception {
        Intent[] intent = new Intent[1];
        waitFor("no activity started", () -> (intent[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Opens the activity that the game started, as the system does. */
    GalleryActivity openGallery() throws Exception {
        return Robolectric.buildActivity(GalleryActivity.class, started()).setup().get();
    }

    /** The game comes back from GalleryActivity: the old surface goes, a new one comes. */
    void comeBack() throws Exception {
        thread().join(20000);
        surface(false);
        surface(true);
    }

    /** From the intro, through GALLERY PUZZLE and the picker, to the game menu of this picture. */
    void pickPicture(Uri picture) throws Exception {
        await(INTRO);
        tap(400, 240);
        await(MAIN_MENU);
        tap(584, 182);
        GalleryActivity gallery = openGallery();
        Intent picker = shadowOf(gallery).getNextStartedActivityForResult().intent;
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        comeBack();
        await(GAME_MENU);
    }

    /** A first start that plays a 16 piece puzzle of a picture in three bands. */
    Uri play16() throws Exception {
        Uri picture = stripes("bands.png", 900, 600, true, 300, 600);
        launch();
        pickPicture(picture);
        tap(120, 120);
        await(RUNNING);
        return picture;
    }

    Part[][] parts() throws Exception {
        return (Part[][]) get("mParts");
    }

    /** The pieces of the puzzle being played. */
    List<Part> pieceList() throws Exception {
        List<Part> pieces = new ArrayList<>();
        for (Part[] column : parts())
            for (Part part : column)
                if (part != null)
                    pieces.add(part);
        return pieces;
    }

    /** Puts a piece where the test wants it, as if the player had left it there. */
    static void place(Part part, int x, int y) {
        part.x = x;
        part.y = y;
    }

    /** Grabs a piece at its middle, which is always inside its outline. */
    static int midX(Part part) {
        return part.x + part.img.getWidth() / 2;
    }

    static int midY(Part part) {
        return part.y + part.img.getHeight() / 2;
    }

    Object get(String name) throws Exception {
        return field(name).get(thread());
    }

    void set(String name, Object value) throws Exception {
        field(name).set(thread(), value);
    }

    static Field field(String name) throws Exception {
        Field field = PuzzleStarThread.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object call(String name, Object... args) throws Exception {
        for (Method method : PuzzleStarThread.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(thread(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
