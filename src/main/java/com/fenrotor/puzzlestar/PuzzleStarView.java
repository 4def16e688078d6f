/*
 * Runs a photo jigsaw puzzle on a SurfaceView. It handles the menus, loads and crops the chosen
 * image, cuts it into tabbed pieces, and then handles play: dragging, snapping, panning, zooming,
 * rotating pieces, detecting a win and keeping best scores. The view's surface callbacks create,
 * start and stop one PuzzleStarThread. The touch and key handlers only change mState. The thread's
 * run loop sees mState differ from mRunningState, calls checkState to do that state's setup, then
 * advances animations by the elapsed milliseconds and draws a frame. Shared game state is guarded
 * by synchronizing on the surface holder. Timer threads and the input handlers take the same lock.
 * Progress, the sound setting and best scores persist in one SharedPreferences file under string
 * keys.
 */
package com.fenrotor.puzzlestar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View that draws, takes keystrokes, etc. for the Puzzle game.
 */
public class PuzzleStarView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Owns all game state and the frame loop. Input handlers, timer tasks and the loop itself
     * reach the same fields, so every block that changes pieces, board or zoom locks
     * mSurfaceHolder, the lock run() holds while it draws. mRunningState is set only after
     * checkState has finished a state's setup. Drawing and input act only on that settled state.
     */
    class PuzzleStarThread extends Thread {

        /**
         * Image of the current puzzle. restoreAppState parses it from the KEY_URI preference.
         * checkWinState stores its string form with a best score so the same picture can be
         * replayed from the best-scores screen.
         */
        private Uri mUri;
        /**
         * Stream id returned by SoundPool.play. playSound stops this stream before starting the
         * next, so at most one effect plays at a time.
         */
        private int mCurrentPlayingSound = 0;
        private boolean mSoundOn = false; //default: OFF

        /**
         * Placeholder size, replaced by setScreenRes before anything is laid out. After
         * setScreenRes, mWidth is always the larger dimension, so the layout is landscape.
         */
        private int mWidth = 320;
        private int mHeight = 480;
        private Intent mGalleryIntent = null;

        /**
         * Working copy of the picture. preComputeParts replaces it with a padded copy. Once every
         * piece is cut, checkState crops the padding off and shrinks it to 80% of the screen for
         * the solution overlay. Each replacement recycles the previous bitmap.
         */
        private Bitmap mImg = null;
        private Bitmap mIntroImage = null;
        private Bitmap mMenuItemBackground = null;
        private Bitmap mMenuItemBackgroundPressed = null;
        private Bitmap mMenuItemBackgroundShadow = null;
        private Bitmap mAboutImage = null;
        private Bitmap mZoomInImage = null;
        private Bitmap mZoomOutImage = null;

        //menus
        private static final int MENU_PHOTO         =  0;
        /**
         * Indices into mMenuItem. The MENU_COLOR_* values below reuse 0..2 but index
         * mMenuGradients, not the item array.
         */
        private static final int MENU_GALLERY       =  1;
        private static final int MENU_SOUND         =  2;
        private static final int MENU_BESTSCORES    =  3;
        private static final int MENU_ABOUT         =  4;
        private static final int MENU_QUIT          =  5;
        private static final int MENU_COLOR_YELLOW  =  0;
        private static final int MENU_COLOR_GREEN   =  1;
        private static final int MENU_COLOR_RED     =  2;
        /**
         * Puzzle-size buttons. Each label is lines times columns of a square grid: 4x4, 6x6, 8x8,
         * 10x10, 12x12, 14x14, 16x16 and 20x20.
         */
        private static final int MENU_PUZZLE16      =  6;
        private static final int MENU_PUZZLE36      =  7;
        private static final int MENU_PUZZLE64      =  8;
        private static final int MENU_PUZZLE100     =  9;
        private static final int MENU_PUZZLE144     = 10;
        private static final int MENU_PUZZLE196     = 11;
        private static final int MENU_PUZZLE256     = 12;
        private static final int MENU_PUZZLE400     = 13;
        private static final int MENU_RESUME        = 14;
        private static final int MENU_RESTART       = 15;
        private static final int MENU_QUITPUZZLE    = 16;
        private static final int MENU_YES           = 17;
        private static final int MENU_NO            = 18;

        /**
         * One vertical gradient per MENU_COLOR_* value, each a tenth of the screen height tall.
         * Rounded buttons use them, and so does the progress bar (the red one).
         */
        private LinearGradient[] mMenuGradients = new LinearGradient[3];
        /**
         * The draw and hit loops walk MENU_ITEMS entries and expect every one to be non-null.
         */
        private MenuItem[] mMenuItem = new MenuItem[MENU_ITEMS];
        /**
         * Eight best-score slots, one per puzzle size. The slot index matches the pos argument of
         * getBestScore and saveBestScore and the mNLines switches in restoreAppState and
         * checkWinState.
         */
        private BestScore[] mBestScores = new BestScore[8];

        //sounds
        private static final int SOUND_MENU     =  1; //menu option pushed down
        /**
         * Keys into soundPoolMap, filled in the constructor with the loaded sample ids.
         */
        private static final int SOUND_RAISE    =  2; //piece touched
        private static final int SOUND_DROPOK   =  3; //quit piece moving w/connection
        private static final int SOUND_DROPBAD  =  4; //quit piece moving w/o connection

        //menu item count
        private static final int MENU_ITEMS  = 19;

        //States
        public static final int STATE_NOSTATE                = 0;
        /**
         * mState is the requested screen and mRunningState the one whose setup checkState has
         * finished. Any handler can request a new state just by assigning mState. The next frame
         * performs the transition.
         */
        public static final int STATE_INTRO                  = 1;
        public static final int STATE_MAIN_MENU              = 2;
        public static final int STATE_GALLERY                = 3;
        public static final int STATE_PHOTO                  = 4;
        public static final int STATE_GAME_MENU              = 5;
        public static final int STATE_PLAY_BEST_SCORE        = 6;
        public static final int STATE_RESTART                = 7;
        public static final int STATE_PAUSE_MENU             = 8;
        public static final int STATE_PRERUNNING             = 9;
        public static final int STATE_PRERUNNING_COMPUTING   = 10;
        public static final int STATE_RUNNING                = 11;
        public static final int STATE_BEST_SCORES            = 12;
        public static final int STATE_RESUME_MENU            = 13;
        public static final int STATE_WIN                    = 14;
        public static final int STATE_ABOUT                  = 15;
        public static final int STATE_QUIT                   = 16;
        public static final int STATE_BUY                    = 17;
        public static final int STATE_END                    = 18;

        //Default FONT settings
        private static final int TEXT_COLOR_MAIN               = 0xFFFFFFFF; //white
        private static final int STROKE_COLOR_MAIN             = 0xFF505050; //dark gray

        //list
        static final int mMaxNLines          = 20;
        static final int mMaxNColumns        = 20;
        /**
         * True while a saved puzzle is being rebuilt. preComputeParts then reads the board origin
         * from preferences, and computePart reads each piece's saved sides instead of choosing
         * random tabs.
         */
        private boolean mResuming            = false;


        //auto pan
        private boolean mAutoPan    = false;
        //auto move piece
        private boolean mAutoMove   = false;

        /**
         * Dims the board and shows the whole picture. The MENU key toggles it. BACK or a touch-up
         * in the running state clears it.
         */
        private boolean mShowSolution       = false;
        /**
         * Elapsed seconds of the current puzzle, increased by doCountUp once per second while
         * running. It is also the value stored as a best score.
         */
        private long mScoreValue            = 0;
        /**
         * Time of the last touch-down. A release within mRotatingClickTime of it counts as a tap,
         * which rotates a piece instead of dropping it.
         */
        private long mTouchIntervalTime     = 0;
        private long mMoveIntervalTime      = 0;
        private long mCurrentTime           = 0;
        private long mCurrentBestScore      = 0L;
        private int mAutoMoveSpeedFactor    = 10;
        private int mWinMessageXPos         = 0;
        private int mWinMessageDir          = 1;
        /**
         * Fraction from 0 to 1 of pieces already cut. It drives the width of the progress bar in
         * the preparing screens.
         */
        private float mPreRunningProgress   = 0.0f;
        /**
         * Ratio between image pixels and board pixels for piece sizes. restoreAppState sets it to
         * 1 in both of its branches.
         */
        private float mScaleFactor          = 1.0f;
        /**
         * mZoomFactor is the scale the canvas is drawn at. mZoomFactorInc is the target that
         * applyZoom sets. updateAutoZoom moves the first toward the second by mZoomInc per 100 ms.
         */
        private float mZoomFactor           = 1.0f;
        private float mZoomFactorInc        = 1.0f;
        private float mZoomInc              = 0.0f;
        private Timer mTimer                = null;
        private Timer mTimerLongTouch       = null;
        private TimerTask mScoreTask        = null;
        private TimerTask mLongTouchTask    = null;
        /**
         * Grid size of the current puzzle. Every loop over mParts uses these, not the array
         * bounds.
         */
        private int mNColumns               = 0;
        private int mNLines                 = 0;
        private int mAutoPanIncX            = 0;
        private int mAutoPanIncY            = 0;
        private int mAutoMoveIncX           = 0;
        private int mAutoMoveIncY           = 0;
        private int mZoomPointX             = 0;
        private int mZoomPointY             = 0;
        /**
         * Zoom button under the finger at touch-down: -1 zoom out, 1 zoom in, 0 none. A zoom step
         * applies on release only if the same button is still under the finger.
         */
        private int mZoomDown               = 0;
        private int mAutoBackgroundPanMargin= 0;
        private int mAutoMoveMargin         = 0;
        boolean mProximityFound             = false;

        //list
        private Part[][] mParts          = new Part[mMaxNLines][mMaxNColumns];
        static final float mPartMovingZoom = (float) 0.1;
        /**
         * Each piece bitmap extends this fraction of the piece size past every edge, leaving room
         * for outward tabs. For an 80 px piece the margin is 24 px per side and the bitmap is 128
         * px. The farthest tab control point in addBezier lies 0.25333998 of a piece size out,
         * inside this margin.
         */
        static final float mExtraPartPercent = (float) 0.3;
        /**
         * Reused rectangle for scaled bitmap draws. It avoids allocating a RectF every frame.
         */
        RectF mPartRectF                 = new RectF();
        private float mStrokeWidth       = 1.0f;
        private int mPartSizeX           = 0;
        private int mPartSizeY           = 0;
        private int mPartSizeXs          = 0;
        private int mPartSizeYs          = 0;
        /**
         * Rotates 180 degrees about the centre of a bitmap 1.6 piece sizes wide and high, the
         * padded size, so a rotated piece keeps its place inside its own bitmap.
         */
        private Matrix mRotatedMatrix;
        float mRotatingAng = 0.0f;

        //part moving
        boolean mPartsMoving               = false;
        boolean mPartRotating              = false;
        boolean mBackgroundMoving          = false;
        /**
         * Line (mri) and column (mrj) of the piece whose rotation animation is playing. Both are
         * -1 when none is.
         */
        private int mri                    = -1;
        private int mrj                    = -1;
        /**
         * Board rectangle in unzoomed canvas coordinates. Piece x and y use the same space.
         * Panning shifts the board and every resting piece together, so relative layout is
         * preserved.
         */
        private int mBoardX;
        private int mBoardY;
        private int mBoardWidth;
        private int mBoardHeight;
        private int mBoardExtraBorder;
        /**
         * Seeded from the clock, so each new puzzle gets a different tab layout.
         */
        private Random rRandom = new Random(System.currentTimeMillis());

        //timer for cleaning long touch
        private static final int mLongTouchInMillis = 600;

        //touch positions
        int mi, mj, mcxpos, mcypos, mx, my, mupxpos, mupypos, mDownBoardX, mDownBoardY;

        //drawing thread state
        private SurfaceHolder mSurfaceHolder;
        /**
         * Loop flag read between frames. Clearing it lets the current frame finish before run()
         * returns.
         */
        private boolean mRun      = false;
        private int mRunningState = STATE_NOSTATE;
        private int mState        = STATE_NOSTATE;

        /**
         * Set true in the constructor. Puzzles above 36 pieces then lead to the purchase screen,
         * and QUIT passes through the closing screen.
         */
        private boolean mFree    = false; //free version
        /**
         * Chooses which of the two store URIs the purchase screen opens.
         */
        private boolean mGoogle  = true; //working on google market

        Resources mRes;

        //Sound
        private SoundPool soundPool;
        private SparseIntArray soundPoolMap;
        AudioManager mgr;
        int streamVolume;

        //image loading constants
        private static final int mMaxImgWidth = 800;
        private static final int mMaxImgHeight = 480;

        //score timer interval
        private static final int mTaskIntervalInMillis = 1000;

        //menu selection animation
        private RoundRectShape mShapeMenu;
        private ShapeDrawable mDrawableMenu;
        private RoundRectShape mShapeMenuShadow;
        private ShapeDrawable mDrawableMenuShadow;
        private RoundRectShape mShapeZoomOut;
        private ShapeDrawable mDrawableZoomOut;
        private RoundRectShape mShapeZoomIn;
        private ShapeDrawable mDrawableZoomIn;
        private int mMenuItemsLift; //size of elevation for menu object 3D
        /**
         * Both the longest touch that counts as a tap and the base of the rotation animation,
         * which lasts this plus 50 ms.
         */
        private static final int mRotatingClickTime = 200;

        //Paint
        private Paint mMenuBackgroundPaint;
        private Paint mBoardBorderPaint;
        private Paint mBoardBackgroundPaint;
        private Paint mProgressPaint;
        private Paint mProgressBackgroundPaint;
        private Paint mTextStrokePaint;
        private Paint mTextPaint;
        private Paint mTextLogoStrokePaint;
        private Paint mTextLogoPaint;
        private Paint mBitmapPaint;

        /**
         * Preference keys for the image URI and for the state to enter on the next launch.
         */
        static final String KEY_URI       = "mUri";
        static final String KEY_NEXT_STATE= "mNextState";

        //random tab direction of a piece side
        private int randomConnection(){
            // Returns -1 or 1 with equal chance. The neighbour sharing the side receives the
            // negated value, so a tab always faces a socket.
            return ((rRandom.nextInt(2)) == 0 ? -1 : 1);
        }

        //set the rotation of the piece
        private boolean randomRotation(){
            // Half of the pieces, on average, start turned 180 degrees.
            return ((rRandom.nextInt(2)) == 0);
        }

        //set random positions of the pieces at the begin
        private void setInitialPositions(){

            // Fills a pool with one entry per line/column pair, then draws entries at random
            // without replacement. The n-th draw lands in the next free slot of a grid of slots
            // 1.6 piece sizes apart. The first slot's bitmap starts 1.3 piece sizes inside the
            // board's left and top edges. With 80 px pieces, slot 0 is at board + 104 and slot 1
            // at board + 232. It relies on mBoardX and mBoardY being centred as preComputeParts
            // sets them when not resuming.
            List<MatrixItem> pool = new ArrayList<>();

            for (int m = 0; m < mNLines; m++)
                for (int n = 0; n < mNColumns; n++)
                    pool.add(new MatrixItem(m, n));

            int m = 0;
            int n = 0;
            Random generator = new Random(System.currentTimeMillis());

            while (!pool.isEmpty()) {

                // A fresh index into the shrinking pool, so each piece is placed exactly once and
                // the loop runs lines times columns times.
                int index = generator.nextInt(pool.size());

                MatrixItem elem = pool.get(index);

                mParts[elem.j][elem.i].x = (int) (mPartSizeXs * mExtraPartPercent) + mPartSizeXs - mBoardWidth / 2 + mWidth / 2 + (((int) (mPartSizeXs * (mExtraPartPercent * 2)) + mPartSizeXs) * n);
                mParts[elem.j][elem.i].y = (int) (mPartSizeYs * mExtraPartPercent) + mPartSizeYs - mBoardHeight / 2 + mHeight / 2 + (((int) (mPartSizeYs * (mExtraPartPercent * 2)) + mPartSizeYs) * m);

                // rotatePart takes (line, column) and indexes mParts[column][line], matching the
                // [elem.j][elem.i] access above.
                if (randomRotation())
                    rotatePart(elem.i, elem.j);

                pool.remove(index);

                n++;

                // A filled row of slots wraps to the next row.
                if (n == mNColumns) {
                    m++;

                    // Halfway down, the row counter skips mNLines*2/3 rows, leaving an empty band
                    // in the middle of the board for assembling. With 6 lines, rows 0 to 2 are
                    // used and the next row is 7. preComputeParts adds the same mNLines*2/3 rows
                    // to the board height.
                    if (m == mNLines/2)
                        m += mNLines * 2 / 3;

                    n = 0;
                }
            }
        }

        //restore piece positions of a saved game
        public boolean setInitialPositionsResuming() {
            //open PREF
            boolean found= false;
            // Restores every piece's position and rotation. Keys are PART_<column>_<line>_*, as
            // saveAppState writes them. Any missing key makes it return false, and checkState then
            // falls back to the main menu. Sides were already restored by computePart in unrotated
            // form. For pieces saved as rotated, rotatePart turns bitmap and sides back to the
            // saved orientation.
            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);

            try {

                for (int m = 0; m < mNLines; m++) {
                    for (int n = 0; n < mNColumns; n++) {

                        mParts[n][m].x = settings.getInt("PART_" + n + "_" + m + "_X", Integer.MIN_VALUE);
                        mParts[n][m].y = settings.getInt("PART_" + n + "_" + m + "_Y", Integer.MIN_VALUE);
                        int t          = settings.getInt("PART_" + n + "_" + m + "_ROTATED", Integer.MIN_VALUE);

                        // Integer.MIN_VALUE is the "not stored" default of the reads above.
                        if (mParts[n][m].x == Integer.MIN_VALUE || mParts[n][m].y == Integer.MIN_VALUE || t == Integer.MIN_VALUE)
                            return false;

                        if (t == 1)
                            rotatePart(m, n);
                    }
                }

                found = true;

            } catch (ClassCastException e) {
                found = false;
            }

            return found;
        }

        //set parameters for the complete puzzle
        private boolean preComputeParts(int columns, int lines) {

            // Prepares a new puzzle without cutting any piece. It resets zoom, derives piece,
            // board and zoom-step sizes, pads the image, and points the cut cursor imgi/imgj at
            // the first piece. It returns false when there is no image, when resuming finds no
            // saved board origin, or on any exception. checkState then goes to the main menu.
            try {
                if (mImg != null) {

                    mZoomFactor      = 1.0f;
                    mZoomFactorInc   = 1.0f;
                    mZoomPointX      = mWidth / 2;
                    mZoomPointY      = mHeight / 2;

                    //set lines, columns
                    mNColumns        = columns;
                    mNLines          = lines;

                    //reset parts array
                    for (int m = 0; m < mNLines; m++)
                        for (int n = 0; n < mNColumns; n++)
                            mParts[n][m] = null;

                    // For example, an 800 px wide image in 6 columns gives 133.
                    mPartSizeX     = mImg.getWidth() / columns;
                    // Integer division drops the remainder. Those pixels at the right and bottom
                    // belong to no piece and are cropped away later.
                    mPartSizeY     = mImg.getHeight() / lines;

                    // Up to 12 lines, each size is lowered to a multiple of 5, stopping at 5: 133
                    // becomes 130 and 80 stays 80. A size of 5 or less is left unchanged, so it
                    // never reaches zero.
                    if (mNLines <= 12) {
                        while (mPartSizeX > 5 && (mPartSizeX % 5) != 0) {
                            mPartSizeX--;
                        }

                        while (mPartSizeY > 5 && (mPartSizeY % 5) != 0) {
                            mPartSizeY--;
                        }

                    } else {
                        // For 20 lines the height drops by one only when that reaches a multiple
                        // of 5. 21 becomes 20, while 24 stays 24 because 23 is not a multiple of
                        // 5.
                        if (mNLines == 20) {
                            if ((mPartSizeY % 5) != 0) {
                                if (((mPartSizeY-1) % 5) == 0) {
                                    mPartSizeY--;
                                }
                            }
                        }
                    }

                    // Board-space piece sizes. All placement, snapping and collision math uses
                    // these scaled values. Bitmap cutting uses the unscaled ones.
                    mPartSizeXs    = (int) (mScaleFactor * mPartSizeX);
                    mPartSizeYs    = (int)(mScaleFactor * mPartSizeY);
                    // Outline width grows with screen height and piece height, capped at 1. With a
                    // 480 px screen and 80 px pieces the formula gives 1.5, so it is capped to 1.
                    // With 24 px pieces it gives 0.45.
                    mStrokeWidth   = (0.003125f * mHeight * mPartSizeY / 80.0f) * mScaleFactor;
                    if (mStrokeWidth>1)
                        mStrokeWidth=1;

                    //matrices for rotations
                    mRotatedMatrix = new Matrix();
                    // Pivot at half of 1.6 piece sizes, the centre of a padded piece bitmap.
                    mRotatedMatrix.preRotate(180, (int) (mPartSizeX * 1.6f) / 2, (int) (mPartSizeY * 1.6f) / 2);

                    // Room for the columns plus 3 extra piece widths, and a 60% gap between slots.
                    // For 130 px pieces and 6 columns: 130*9 + 78*7 = 1716.
                    mBoardWidth      = mPartSizeXs * (columns+3) + (int) (mPartSizeXs * mExtraPartPercent * 2) * (columns+1);
                    // Same scheme vertically, plus the middle band of mNLines*2/3 rows used by
                    // setInitialPositions. For 80 px pieces and 6 lines: 80*13 + 48*11 = 1568.
                    mBoardHeight     = mPartSizeYs * (lines+3+mNLines*2/3) + (int) (mPartSizeYs * mExtraPartPercent * 2) * (lines+1+mNLines*2/3);

                    // The board is never smaller than the screen, so the zoom floor computed below
                    // is never above 1.
                    if (mBoardWidth < mWidth)
                        mBoardWidth = mWidth;

                    if (mBoardHeight < mHeight)
                        mBoardHeight = mHeight;

                    // A resumed game puts the board back where it was saved. Without a stored
                    // origin the puzzle cannot be restored, so it returns false.
                    if (mResuming) {
                        SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
                        mBoardX    = settings.getInt("BOARDX", Integer.MIN_VALUE);
                        mBoardY    = settings.getInt("BOARDY", Integer.MIN_VALUE);
                        if (mBoardX == Integer.MIN_VALUE || mBoardY == Integer.MIN_VALUE)
                            return false;

                    } else {
                        // Centres the board on the screen. setInitialPositions assumes this
                        // origin.
                        mBoardX    = - mBoardWidth / 2 + mWidth / 2;
                        mBoardY    = - mBoardHeight / 2 + mHeight / 2;
                    }

                    //2% of Width
                    mBoardExtraBorder     = (int)(0.02 * mWidth);
                    // A background swipe longer than 20% of the screen height can become a fling.
                    // A dragged piece within 10% of an edge starts edge scrolling.
                    mAutoBackgroundPanMargin   = (int)(0.2 * mHeight);
                    mAutoMoveMargin   = (int)(0.1 * mHeight);

                    // The smallest allowed zoom is the larger of the two fit ratios, because the
                    // bordered board must cover the screen on both axes. mZoomInc is a quarter of
                    // the distance from 1 down to that floor, so four zoom-out taps reach it. On
                    // an 800x480 screen with a 1748x1600 bordered board, the ratios are 0.3 and
                    // 0.458, so the step is (1 - 0.458) / 4, about 0.136.
                    if (((float) mHeight / ((mBoardExtraBorder * 2) + mBoardHeight)) > (((float) mWidth / ((mBoardExtraBorder * 2) + mBoardWidth)))) {
                        mZoomInc = (1.0f - (float) mHeight / ((mBoardExtraBorder * 2) + mBoardHeight)) / 4.0f;
                    } else {
                        mZoomInc = (1.0f - (float) mWidth / ((mBoardExtraBorder * 2) + mBoardWidth)) / 4.0f;
                    }

                    // Pads the picture by the piece margin on every side, centred, so edge pieces
                    // have transparent room for their cut. With 130 px pieces the image gains 78
                    // px of width, 39 on each side. The old bitmap is recycled inside.
                    mImg = applyExtraPartPercent(mImg, (int) (mPartSizeX * mExtraPartPercent * 2), (int) (mPartSizeY * mExtraPartPercent * 2));

                    // Cursor of computePart: imgi walks lines within a column, and imgj walks
                    // columns.
                    imgi    = 0;
                    imgj    = 0;

                    System.gc();

                    return true;
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            return false;
        }

        /**
         * Recycles the three puzzle-size button bitmaps and nulls them. drawMenuItems skips null
         * images and buildMenuItemImage rebuilds them.
         */
        public void freeMenuItemResources() {
            if (mMenuItemBackground != null ) {
                mMenuItemBackground.recycle();
                mMenuItemBackground = null;
            }
            if (mMenuItemBackgroundPressed != null) {
                mMenuItemBackgroundPressed.recycle();
                mMenuItemBackgroundPressed = null;
            }
            if (mMenuItemBackgroundShadow != null) {
                mMenuItemBackgroundShadow.recycle();
                mMenuItemBackgroundShadow = null;
            }

            System.gc();
        }

        /**
         * Recycles each piece's bitmaps but keeps the Part objects and their positions. The pieces
         * must be cut again before the board can be drawn.
         */
        public void freePartsResources() {
            for (int m = 0; m < mNLines; m++) {
                for (int n = 0; n < mNColumns; n++) {
                    if (mParts[n][m] != null) {
                        if (mParts[n][m].img != null) {
                            mParts[n][m].img.recycle();
                            mParts[n][m].img = null;
                        }
                        if (mParts[n][m].imgShadow != null) {
                            mParts[n][m].imgShadow.recycle();
                            mParts[n][m].imgShadow = null;
                        }
                    }
                }
            }

            System.gc();
        }

        /**
         * Releases the picture, button art, about image and piece bitmaps. It runs on entering the
         * intro and main-menu screens, so no picture stays loaded there.
         */
        public void freeResources() {
            if (mImg != null) {
                mImg.recycle();
                mImg = null;
            }

            freeMenuItemResources();
            freeAboutResources();
            freePartsResources();

            System.gc();

            logMEM();
        }

        /**
         * Teardown when the surface goes away. It also cancels both timers and releases the
         * SoundPool, so this thread object can no longer schedule scores or play sounds.
         * surfaceCreated builds a new thread with fresh timers and sounds once the old one has
         * terminated.
         */
        public void finalFreeResources() {
            freeResources();

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            if (mTimerLongTouch != null) {
                mTimerLongTouch.cancel();
                mTimerLongTouch = null;
            }

            soundPoolMap.clear();
            soundPool.release();

            System.gc();

            logMEM();
        }

        // Cut piece
        private Path buildMask(int x0, int y0, int x1, int y1, int dx, int dy) {
            // Outline of a dx by dy piece starting at its top-left corner and walking clockwise.
            // The four addBezier calls draw the top edge rightward, the right edge downward, the
            // bottom edge leftward and the left edge upward. Each side value is 0 for a straight
            // edge, 1 for an outward tab or -1 for an inward socket.
            Path siluet = new Path();
            siluet.moveTo(0, 0);

            addBezier(siluet,0, 0, dx, dy, x0, 1, 0);
            addBezier(siluet,dx, 0, dx, dy, y0, 0, 1);
            addBezier(siluet,dx, dy, dx, dy, x1, -1, 0);
            addBezier(siluet,0, dy, dx, dy, y1, 0, -1);

            // Closing joins the left edge's end back to the start at the origin.
            siluet.close();

            return siluet;
        }

        //translate the path by the extra border around the piece
        private void applyExtendedPosition(Path siluet, float deltax, float deltay) {
            // Moves the outline from the piece's corner to the inner corner of the padded bitmap,
            // so it is centred in that bitmap.
            Matrix m = new Matrix();
            m.setTranslate(deltax, deltay);
            siluet.transform(m);
        }

        /**
         * Returns a new ARGB bitmap holding only the pixels inside the outline. The input is
         * recycled, so callers must replace their reference with the result, as every caller here
         * does.
         */
        private Bitmap applyTransparency(Bitmap img, Path siluet) {
            Bitmap transparent = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Config.ARGB_8888);
            Canvas c = new Canvas(transparent);

            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setARGB(255, 255, 255, 255);
            p.setStyle(Style.FILL);
            p.setAntiAlias(true);

            //draw the mask
            c.drawPath(siluet, p);

            //keep the image only inside the mask
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // With SRC_IN, the image is kept only where the white mask already covers the
            // destination. Everything outside the piece shape stays fully transparent.
            c.drawBitmap(img, 0, 0, p);

            img.recycle();

            return transparent;
        }

        /**
         * Draws the piece outline onto the given bitmap in place, as a dark stroke at 60% alpha
         * and mStrokeWidth wide.
         */
        private void applyOutline(Bitmap img, Path siluet) {
            Canvas c = new Canvas(img);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setARGB(255, 0, 0, 0);
            p.setStyle(Style.FILL);
            p.setAntiAlias(true);
            c.drawBitmap(img, 0, 0, p);
            p.setARGB((int) (0.6f * 255), 25, 25, 25);
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(mStrokeWidth);
            c.drawPath(siluet, p);
        }

        /**
         * Builds an alpha-only bitmap of the padded size holding the outline blurred to twice the
         * stroke width. The draw code paints it under the piece image as a soft shadow.
         */
        private Bitmap applyShadowOutline(Path siluet, int newWidth, int newHeight) {
            Bitmap bitmapShadow = Bitmap.createBitmap(newWidth, newHeight, Config.ALPHA_8);
            Canvas c = new Canvas(bitmapShadow);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setARGB(255, 15, 15, 15);
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(mStrokeWidth);
            p.setAntiAlias(true);
            p.setMaskFilter(new BlurMaskFilter(2 * mStrokeWidth, Blur.NORMAL));
            c.drawPath(siluet, p);

            return bitmapShadow;
        }

        /**
         * Places the image centred on a larger transparent canvas, extra_x and extra_y pixels
         * bigger in total. Half of the extra goes on each side. The input is recycled.
         */
        private Bitmap applyExtraPartPercent(Bitmap img, int extra_x, int extra_y) {
            Bitmap returnImage = Bitmap.createBitmap(img.getWidth() + extra_x, img.getHeight() + extra_y, Config.ARGB_8888);

            Canvas c = new Canvas(returnImage);
            c.drawBitmap(img, extra_x / 2, extra_y / 2, null);

            img.recycle();

            return returnImage;
        }

        /**
         * Cut cursor shared with preComputeParts, which resets it, and checkState, which detects
         * the end by testing whether the cursor has passed the last column.
         */
        private int imgi;
        private int imgj;

        //compute the next part of the puzzle
        private boolean computePart() {
            try {
                if (mImg != null) {

                    mPreRunningProgress = (float)(imgi + 1 + (imgj * mNColumns)) / (mNLines * mNColumns);

                    mParts[imgj][imgi] = new Part();
                    int x0 = mPartSizeX * imgj;
                    int y0 = mPartSizeY * imgi;
                    mParts[imgj][imgi].img = Bitmap.createBitmap(mImg, x0, y0, (int) (mPartSizeX + (mPartSizeX * mExtraPartPercent * 2)), (int)(mPartSizeY + (mPartSizeY * mExtraPartPercent * 2)));

                    // Saved sides describe the piece as it lay, possibly rotated. For a rotated
                    // piece, opposite sides are swapped back so the fresh, unrotated bitmap gets
                    // its original outline. setInitialPositionsResuming rotates it again
                    // afterwards. A ROTATED value other than 0 or 1 aborts the restore.
                    if (mResuming) {
                        SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
                        int rot   = settings.getInt("PART_" + imgj + "_" + imgi + "_ROTATED", Integer.MIN_VALUE);

                        if (rot == 1) {
                            mParts[imgj][imgi].side1  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE3", Integer.MIN_VALUE);
                            mParts[imgj][imgi].side2  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE4", Integer.MIN_VALUE);
                            mParts[imgj][imgi].side3  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE1", Integer.MIN_VALUE);
                            mParts[imgj][imgi].side4  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE2", Integer.MIN_VALUE);

                        } else if (rot == 0) {
                            mParts[imgj][imgi].side1  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE1", Integer.MIN_VALUE);
                            mParts[imgj][imgi].side2  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE2", Integer.MIN_VALUE);
                            mParts[imgj][imgi].side3  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE3", Integer.MIN_VALUE);
                            mParts[imgj][imgi].side4  = settings.getInt("PART_" + imgj + "_" + imgi + "_SIDE4", Integer.MIN_VALUE);

                        } else
                            return false;

                        if (mParts[imgj][imgi].side1 == Integer.MIN_VALUE || mParts[imgj][imgi].side2 == Integer.MIN_VALUE || mParts[imgj][imgi].side3 == Integer.MIN_VALUE || mParts[imgj][imgi].side4 == Integer.MIN_VALUE)
                            return false;

                    } else {
                        //Assign Side Configuration
                        mParts[imgj][imgi].side1 = (imgi == 0) ? 0 : (-1 * mParts[imgj][imgi - 1].side3); //Top
                        // Top and left sides copy the negated value from the piece above and the
                        // piece to the left. Cutting goes down each column and then to the next
                        // column, so both neighbours already exist. Right and bottom get fresh
                        // random tabs, and the outer border of the picture stays straight (0).
                        mParts[imgj][imgi].side2 = (imgj == mNColumns-1) ? 0 : (randomConnection()); //Right
                        mParts[imgj][imgi].side3 = (imgi == mNLines-1) ? 0 : (randomConnection()); //Bottom
                        mParts[imgj][imgi].side4 = (imgj == 0) ? 0 : (-1 * mParts[imgj - 1][imgi].side2); //Left
                    }

                    // The outline is built at the origin and then shifted by the margin to match
                    // the padded bitmap.
                    Path siluet = buildMask(mParts[imgj][imgi].side1, mParts[imgj][imgi].side2, mParts[imgj][imgi].side3, mParts[imgj][imgi].side4, mPartSizeX, mPartSizeY);
                    applyExtendedPosition(siluet, (mExtraPartPercent * mPartSizeX), (mExtraPartPercent * mPartSizeY));
                    // The piece image is replaced by its masked copy, and the raw crop is recycled
                    // inside applyTransparency.
                    mParts[imgj][imgi].img = applyTransparency(mParts[imgj][imgi].img, siluet);
                    applyOutline(mParts[imgj][imgi].img, siluet);
                    // The shadow is the same size as the padded piece bitmap, so both draw at the
                    // same x and y.
                    mParts[imgj][imgi].imgShadow = applyShadowOutline(siluet, mPartSizeX + ((int) (mExtraPartPercent * 2 * mPartSizeX)), mPartSizeY + ((int) (mExtraPartPercent * 2 * mPartSizeY)));

                    // After the last line of a column, the cursor moves to the top of the next
                    // column. When imgj passes the last column, checkState stops calling this
                    // method.
                    if (++imgi >= mNLines) {
                        imgi = 0;
                        imgj++;
                    }

                    System.gc();

                    return true;
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            return false;
        }

        //extra border
        private Bitmap removeExtraImgPercent(Bitmap img, int extra_orig_x1, int extra_orig_y1, int extra_dest_x, int extra_dest_y) {
            // Crops the padding back off. The caller passes the margin as the origin, and the
            // padded size minus the pieces' total size as the size reduction. With an 800 px image
            // and 130 px pieces, the padded width is 878, the crop starts at 39 and keeps 780 px.
            // The 20 px that no piece covers are dropped. The input is recycled.
            Bitmap croppedImage = Bitmap.createBitmap(img, extra_orig_x1, extra_orig_y1, img.getWidth() - extra_dest_x, img.getHeight() - extra_dest_y);

            img.recycle();

            return croppedImage;
        }

        //resize image (for the solution view)
        private Bitmap reduceImg(Bitmap img, int newWidth, int newHeight) {
            // Scales the picture to the given size for the solution overlay and recycles the
            // input.
            Bitmap resizedImage = Bitmap.createScaledBitmap(img, newWidth, newHeight, true);

            img.recycle();

            return resizedImage;
        }

        //rotate piece 180 degrees
        private void rotatePart(int m, int n) {

            // Callers pass -1 when no piece is selected. That is a no-op.
            if (m<0 || n<0) return;

            // Java monitors are re-entrant, so calls from the run loop, which already holds this
            // lock, do not block. Calls from other threads wait until the current frame is drawn,
            // so the frame never draws a recycled bitmap.
            synchronized (mSurfaceHolder) {
                // A half turn maps top to bottom and right to left. Swapping the side values keeps
                // snapping and the saved state consistent with the new picture.
                int t = mParts[n][m].side1;
                mParts[n][m].side1 = mParts[n][m].side3;
                mParts[n][m].side3 = t;

                t = mParts[n][m].side2;
                mParts[n][m].side2 = mParts[n][m].side4;
                mParts[n][m].side4 = t;

                // The rotation is drawn into a new bitmap of the same size, so the piece's x and y
                // remain valid. The old bitmap is recycled.
                Bitmap rotatedImg = Bitmap.createBitmap(mParts[n][m].img.getWidth(), mParts[n][m].img.getHeight(), Config.ARGB_8888);
                Canvas c = new Canvas(rotatedImg);
                c.drawBitmap(mParts[n][m].img, mRotatedMatrix, null);
                mParts[n][m].img.recycle();
                mParts[n][m].img = rotatedImg;

                // The shadow is turned the same way so it still lines up with the rotated outline.
                rotatedImg = Bitmap.createBitmap(mParts[n][m].imgShadow.getWidth(), mParts[n][m].imgShadow.getHeight(), Config.ALPHA_8);
                c = new Canvas(rotatedImg);
                c.drawBitmap(mParts[n][m].imgShadow, mRotatedMatrix, null);
                mParts[n][m].imgShadow.recycle();
                mParts[n][m].imgShadow = rotatedImg;
                // Toggled rather than set, so two turns return the flag to its start value.
                // saveAppState persists the flag.
                mParts[n][m].mRotated = !mParts[n][m].mRotated;

                System.gc();
            }
        }

        //edge of a piece: straight line or bezier tab
        private void addBezier(Path siluet, int x, int y, int xm, int ym, int p1, int hv, int vv) {

            // (x, y) is the edge's starting corner, (xm, ym) the piece size, p1 the side value,
            // and (hv, vv) the edge direction: (1,0) right, (0,1) down, (-1,0) left, (0,-1) up. A
            // straight side ends at the start plus direction times size.
            if (p1 == 0) {
                siluet.lineTo(x + (xm * hv), y + (ym * vv));

            } else {
                if (hv != 0) {

                    // Five cubic segments run from the corner to the tab's apex at the middle of
                    // the edge, and five mirrored segments run back to the far corner. Offsets
                    // across the edge are multiplied by hv*p1, so p1 = 1 pushes the tab outside
                    // the piece and -1 pulls it inside. On the top edge the apex sits
                    // 0.25333998*ym above the edge.
                    siluet.cubicTo(x, y, hv * xm * 0.15930134f + x, hv * p1 * ym * 0.022388343f + y, hv * xm * 0.31197533f + x, hv * p1 * ym * 0.030039806f + y);
                    siluet.cubicTo(hv * xm * 0.31197533f + x, hv * p1 * ym * 0.030039806f + y, hv * xm * 0.36395982f + x, hv * p1 * ym * 0.0327642f + y, hv * xm * 0.39231148f + x, hv * p1 * ym * -0.010893508f + y);
                    siluet.cubicTo(hv * xm * 0.39231148f + x, hv * p1 * ym * -0.010893508f + y, hv * xm * 0.42141795f + x, hv * p1 * ym * -0.055713575f + y, hv * xm * 0.37659788f + x, hv * p1 * ym * -0.08482007f + y);
                    siluet.cubicTo(hv * xm * 0.37659788f + x, hv * p1 * ym * -0.08482007f + y, hv * xm * 0.32141796f + x, hv * p1 * ym * -0.12065434f + y, hv * xm * 0.35725224f + x, hv * p1 * ym * -0.17583427f + y);
                    siluet.cubicTo(hv * xm * 0.35725224f + x, hv * p1 * ym * -0.17583427f + y, hv * xm * 0.40758502f + x, hv * p1 * ym * -0.25333998f + y, hv * xm * 0.5f + x, hv * p1 * ym * -0.25333998f + y);

                    //mirrored half
                    siluet.cubicTo(hv * xm * 0.5f + x, hv * p1 * ym * -0.25333998f + y, hv * (xm - xm * 0.40758502f) + x, hv * p1 * ym * -0.25333998f + y, hv * (xm - xm * 0.35725224f) + x, hv * p1 * ym * -0.17583427f + y);
                    siluet.cubicTo(hv * (xm - xm * 0.35725224f) + x, hv * p1 * ym * -0.17583427f + y, hv * (xm - xm * 0.32141796f) + x, hv * p1 * ym * -0.12065434f + y, hv * (xm - xm * 0.37659788f) + x, hv * p1 * ym * -0.08482007f + y);
                    siluet.cubicTo(hv * (xm - xm * 0.37659788f) + x, hv * p1 * ym * -0.08482007f + y, hv * (xm - xm * 0.42141795f) + x, hv * p1 * ym * -0.055713575f + y, hv * (xm - xm * 0.39231148f) + x, hv * p1 * ym * -0.010893508f + y);
                    siluet.cubicTo(hv * (xm - xm * 0.39231148f) + x, hv * p1 * ym * -0.010893508f + y, hv * (xm - xm * 0.36395982f) + x, hv * p1 * ym * 0.0327642f + y, hv * (xm - xm * 0.31197533f) + x, hv * p1 * ym * 0.030039806f + y);
                    siluet.cubicTo(hv * (xm - xm * 0.31197533f) + x, hv * p1 * ym * 0.030039806f + y, hv * (xm - xm * 0.15930134f) + x, hv * p1 * ym * 0.022388343f + y, hv * xm + x, y);

                } else {

                    // Vertical edges reuse the same curve with the axes swapped. The sideways
                    // offset is multiplied by vv*p1, so on the right edge p1 = 1 bulges right and
                    // on the left edge it bulges left.
                    siluet.cubicTo(x, y, vv * p1 * xm * -0.022388343f + x, vv * ym * 0.15930134f + y, vv * p1 * xm * -0.030039806f + x, vv * ym * 0.31197533f + y);
                    siluet.cubicTo(vv * p1 * xm * -0.030039806f + x, vv * ym * 0.31197533f + y, vv * p1 * xm * -0.0327642f + x, vv * ym * 0.36395982f + y, vv * p1 * xm * 0.010893508f + x, vv * ym * 0.39231148f + y);
                    siluet.cubicTo(vv * p1 * xm * 0.010893508f + x, vv * ym * 0.39231148f + y, vv * p1 * xm * 0.055713575f + x, vv * ym * 0.42141795f + y, vv * p1 * xm * 0.08482007f + x, vv * ym * 0.37659788f + y);
                    siluet.cubicTo(vv * p1 * xm * 0.08482007f + x, vv * ym * 0.37659788f + y, vv * p1 * xm * 0.12065434f + x, vv * ym * 0.32141796f + y, vv * p1 * xm * 0.17583427f + x, vv * ym * 0.35725224f + y);
                    siluet.cubicTo(vv * p1 * xm * 0.17583427f + x, vv * ym * 0.35725224f + y, vv * p1 * xm * 0.25333998f + x, vv * ym * 0.40758502f + y, vv * p1 * xm * 0.25333998f + x, vv * ym * 0.5f + y);

                    //mirrored half
                    siluet.cubicTo(vv * p1 * xm * 0.25333998f + x, vv * ym * 0.5f + y, vv * p1 * xm * 0.25333998f + x, vv * (ym - ym * 0.40758502f) + y, vv * p1 * xm * 0.17583427f + x, vv * (ym - ym * 0.35725224f) + y);
                    siluet.cubicTo(vv * p1 * xm * 0.17583427f + x, vv * (ym - ym * 0.35725224f) + y, vv * p1 * xm * 0.12065434f + x, vv * (ym - ym * 0.32141796f) + y, vv * p1 * xm * 0.08482007f + x, vv * (ym - ym * 0.37659788f) + y);
                    siluet.cubicTo(vv * p1 * xm * 0.08482007f + x, vv * (ym - ym * 0.37659788f) + y, vv * p1 * xm * 0.055713575f + x, vv * (ym - ym * 0.42141795f) + y, vv * p1 * xm * 0.010893508f + x, vv * (ym - ym * 0.39231148f) + y);
                    siluet.cubicTo(vv * p1 * xm * 0.010893508f + x, vv * (ym - ym * 0.39231148f) + y, vv * p1 * xm * -0.0327642f + x, vv * (ym - ym * 0.36395982f) + y, vv * p1 * xm * -0.030039806f + x, vv * (ym - ym * 0.31197533f) + y);
                    siluet.cubicTo(vv * p1 * xm * -0.030039806f + x, vv * (ym - ym * 0.31197533f) + y, vv * p1 * xm * -0.022388343f + x, vv * (ym - ym * 0.15930134f) + y, x, vv * ym + y);
                }
            }
        }

        /**
         * Makes the puzzle-size button art from the current picture. It is shaped like a piece
         * with sockets at top and bottom and tabs at the sides. A pressed copy is washed out with
         * a semi-transparent white layer, and a blurred shadow outline is added. On an 800x480
         * screen the caller passes 106x96, giving 169x153 bitmaps. mImg must be loaded first.
         */
        private void buildMenuItemImage (int halfsizex, int halfsizey) {

            if (mMenuItemBackground != null) {
                mMenuItemBackground.recycle();
                mMenuItemBackground = null;
            }

            if (mMenuItemBackgroundPressed != null) {
                mMenuItemBackgroundPressed.recycle();
                mMenuItemBackgroundPressed = null;
            }

            if (mMenuItemBackgroundShadow != null) {
                mMenuItemBackgroundShadow.recycle();
                mMenuItemBackgroundShadow = null;
            }

            // Old art is recycled before it is rebuilt, so repeated visits to the size menu do not
            // hold two sets.
            System.gc();


            mMenuItemBackground = Bitmap.createScaledBitmap(mImg, halfsizex + (int) (halfsizex * mExtraPartPercent * 2), halfsizey + (int) (halfsizey * mExtraPartPercent * 2), true);
            mMenuItemBackgroundPressed = Bitmap.createBitmap(mMenuItemBackground);

            Canvas cp = new Canvas(mMenuItemBackgroundPressed);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setStyle(Style.FILL);
            p.setAntiAlias(false);
            p.setColor(0x80FFFFFF); //semi-transparent white overlay
            cp.drawPaint(p);

            // Side values (-1, 1, -1, 1) give the button a socket on top, a tab on the right, a
            // socket at the bottom and a tab on the left.
            Path siluet = buildMask(-1, 1, -1, 1, halfsizex, halfsizey);
            applyExtendedPosition(siluet, (halfsizex * mExtraPartPercent), (halfsizey * mExtraPartPercent));
            mMenuItemBackground = applyTransparency(mMenuItemBackground, siluet);
            // Both images get the same outline, so pressing a button changes only its colour, not
            // its shape.
            mMenuItemBackgroundPressed = applyTransparency(mMenuItemBackgroundPressed, siluet);

            applyOutline(mMenuItemBackground, siluet);
            applyOutline(mMenuItemBackgroundPressed, siluet);

            mMenuItemBackgroundShadow = applyShadowOutline(siluet, halfsizex + (int) (halfsizex * mExtraPartPercent * 2), halfsizey + (int) (halfsizey * mExtraPartPercent * 2));
        }

        /**
         * Each text is drawn twice, first with the stroke paint as a blurred dark halo, then with
         * the fill paint. Stroke width is a tenth and blur a fifth of the font size, in integer
         * division. For a 32 px font that is 3 and 6.
         */
        private void setTextSizeColor(int fontSize, Paint.Align align, int color, int stroke) {
            mTextStrokePaint.setTextSize(fontSize);
            mTextStrokePaint.setColor(stroke);
            mTextStrokePaint.setStrokeWidth(fontSize / 10);
            mTextStrokePaint.setMaskFilter(new BlurMaskFilter(fontSize / 5, Blur.NORMAL));
            mTextStrokePaint.setTextAlign(align);

            mTextPaint.setTextSize(fontSize);
            mTextPaint.setColor(color);
            mTextPaint.setTextAlign(align);
        }

        /**
         * The logo gradient spans from half a font size above the baseline down to the baseline,
         * so its colours follow the glyphs wherever the logo is drawn.
         */
        private void setTextLogoSize(int fontSize, int ypos) {
            mTextLogoStrokePaint.setTextSize(fontSize);
            mTextLogoStrokePaint.setMaskFilter(new BlurMaskFilter(fontSize / 10, Blur.NORMAL));

            mTextLogoPaint.setTextSize(fontSize);
            mTextLogoPaint.setShader(new LinearGradient(0, ypos - fontSize / 2, 0, ypos, 0xFFFFFF92, 0xFFF4AB00, TileMode.CLAMP));
        }

        /**
         * Uses the music-stream volume read once in the constructor for both channels, with no
         * loop and normal rate.
         */
        public void playSound(int sound) {
            soundPool.stop(mCurrentPlayingSound);
            mCurrentPlayingSound = soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
        }

        //save the game and show the pause menu
        public void doPause() {
            synchronized (mSurfaceHolder) {
                if (mState == STATE_RUNNING) {
                    saveAppState();
                    mState = STATE_PAUSE_MENU;
                }
            }
        }

        //create paint properties
        public PuzzleStarThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {

            // Sets the licence flags, then reads the screen size. Every size that follows (icons,
            // corner radii, gradients, button rectangles, best-score cells) is derived from mWidth
            // and mHeight. The Context must be an Activity, because restoreAppState casts it to
            // one.
            mFree         = true;
            mGoogle       = true;

            mSurfaceHolder= surfaceHolder;
            mContext      = context;

            mRes          = context.getResources();

            setScreenRes();

            mZoomInImage   = BitmapFactory.decodeResource(mRes, R.mipmap.zoomin);
            // Zoom icons are squares a sixth of the screen height. doDraw and checkZoomTouched
            // place them against the right edge, zoom in at the bottom and zoom out above it.
            mZoomInImage   = Bitmap.createScaledBitmap(mZoomInImage, mHeight/6, mHeight/6, true);
            mZoomOutImage  = BitmapFactory.decodeResource(mRes, R.mipmap.zoomout);
            mZoomOutImage  = Bitmap.createScaledBitmap(mZoomOutImage, mHeight/6, mHeight/6, true);
            // A pool of four streams on the music stream. Each effect's sample id is stored under
            // its SOUND_* key.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            soundPoolMap = new SparseIntArray();
            soundPoolMap.put(SOUND_MENU, soundPool.load(getContext(), R.raw.menu, 1));
            soundPoolMap.put(SOUND_RAISE, soundPool.load(getContext(), R.raw.raise, 1));
            soundPoolMap.put(SOUND_DROPOK, soundPool.load(getContext(), R.raw.drop_ok, 1));
            soundPoolMap.put(SOUND_DROPBAD, soundPool.load(getContext(), R.raw.drop_bad, 1));

            mgr           = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            streamVolume  = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

            // load gradient colors (yellow, green and red)
            mMenuGradients[MENU_COLOR_YELLOW] = new LinearGradient(0, 0, 0, (float) (mHeight * 0.1), 0xFFF0BF32, 0xFFD0A32A, TileMode.CLAMP);
            mMenuGradients[MENU_COLOR_GREEN] = new LinearGradient(0, 0, 0, (float) (mHeight * 0.1), 0xFF87F032, 0xFF75D02A, TileMode.CLAMP);
            mMenuGradients[MENU_COLOR_RED] = new LinearGradient(0, 0, 0, (float) (mHeight * 0.1), 0xFFF07E32, 0xFFD06C2A, TileMode.CLAMP);

            //text dialog
            float[] radiiProgressBarMenu = new float[8];
            // Eight values, an x and y radius for each corner. On a 480 px tall screen every
            // radius is 15 px.
            radiiProgressBarMenu[0] = (float)(mHeight * 0.03125);
            radiiProgressBarMenu[1] = (float)(mHeight * 0.03125);
            radiiProgressBarMenu[2] = (float)(mHeight * 0.03125);
            radiiProgressBarMenu[3] = (float)(mHeight * 0.03125);
            radiiProgressBarMenu[4] = (float)(mHeight * 0.03125);
            radiiProgressBarMenu[5] = (float)(mHeight * 0.03125);
            radiiProgressBarMenu[6] = (float)(mHeight * 0.03125);
            radiiProgressBarMenu[7] = (float)(mHeight * 0.03125);
            mShapeMenu = new RoundRectShape(radiiProgressBarMenu, null, null);
            mDrawableMenu = new ShapeDrawable(mShapeMenu);
            mDrawableMenu.getPaint().setColor(Color.GRAY);

            float[] radiiProgressBarMenuShadow = new float[8];
            radiiProgressBarMenuShadow[0] = (float)(mHeight * 0.03125);
            radiiProgressBarMenuShadow[1] = (float)(mHeight * 0.03125);
            radiiProgressBarMenuShadow[2] = (float)(mHeight * 0.03125);
            radiiProgressBarMenuShadow[3] = (float)(mHeight * 0.03125);
            radiiProgressBarMenuShadow[4] = (float)(mHeight * 0.03125);
            radiiProgressBarMenuShadow[5] = (float)(mHeight * 0.03125);
            radiiProgressBarMenuShadow[6] = (float)(mHeight * 0.03125);
            radiiProgressBarMenuShadow[7] = (float)(mHeight * 0.03125);
            mShapeMenuShadow = new RoundRectShape(radiiProgressBarMenuShadow, null, null);
            mDrawableMenuShadow = new ShapeDrawable(mShapeMenuShadow);
            mDrawableMenuShadow.getPaint().setColor(Color.GRAY);
            mDrawableMenuShadow.getPaint().setShader(null);
            // Blur radius scales with the screen, 3 px at 480 px height.
            mDrawableMenuShadow.getPaint().setMaskFilter(new BlurMaskFilter((mHeight/160), Blur.NORMAL));
            mDrawableMenuShadow.getPaint().setDither(true);

            float[] radiiProgressBarZoomOut = new float[8];
            radiiProgressBarZoomOut[0] = mHeight * 0.01875f;
            radiiProgressBarZoomOut[1] = mHeight * 0.01875f;
            radiiProgressBarZoomOut[2] = mHeight * 0.01875f;
            radiiProgressBarZoomOut[3] = mHeight * 0.01875f;
            radiiProgressBarZoomOut[4] = mHeight * 0.01875f;
            radiiProgressBarZoomOut[5] = mHeight * 0.01875f;
            radiiProgressBarZoomOut[6] = mHeight * 0.01875f;
            radiiProgressBarZoomOut[7] = mHeight * 0.01875f;
            mShapeZoomOut = new RoundRectShape(radiiProgressBarZoomOut, null, null);
            mDrawableZoomOut = new ShapeDrawable(mShapeZoomOut);
            // Bounds match where doDraw paints the zoom-out icon. For 800x480 that is the 80 px
            // square starting at (710, 300).
            mDrawableZoomOut.setBounds((mWidth-mHeight/6) - (mHeight/48), (mHeight - mHeight*2/6) - (mHeight*2/48), (mWidth-mHeight/6) - (mHeight/48) + mHeight/6, (mHeight - mHeight*2/6) - (mHeight*2/48) + mHeight/6);

            float[] radiiProgressBarZoomIn = new float[8];
            radiiProgressBarZoomIn[0] = mHeight * 0.01875f;
            radiiProgressBarZoomIn[1] = mHeight * 0.01875f;
            radiiProgressBarZoomIn[2] = mHeight * 0.01875f;
            radiiProgressBarZoomIn[3] = mHeight * 0.01875f;
            radiiProgressBarZoomIn[4] = mHeight * 0.01875f;
            radiiProgressBarZoomIn[5] = mHeight * 0.01875f;
            radiiProgressBarZoomIn[6] = mHeight * 0.01875f;
            radiiProgressBarZoomIn[7] = mHeight * 0.01875f;
            mShapeZoomIn = new RoundRectShape(radiiProgressBarZoomIn, null, null);
            mDrawableZoomIn = new ShapeDrawable(mShapeZoomIn);
            // Zoom-in bounds sit one icon lower. For 800x480 the square starts at (710, 390).
            mDrawableZoomIn.setBounds((mWidth-mHeight/6) - (mHeight/48), (mHeight - mHeight/6) - (mHeight/48), (mWidth-mHeight/6) - (mHeight/48) + mHeight/6, (mHeight - mHeight/6) - (mHeight/48) + mHeight/6);

            mMenuItemsLift = mHeight/160;

            //Paint objects
            mMenuBackgroundPaint = new Paint();
            // Radial gradient centred on the screen, shared by all menu-style screens.
            mMenuBackgroundPaint.setShader(new RadialGradient(mWidth / 2, mHeight / 2, mWidth / 2, 0xFFF1F1F1, 0xFFD0D0D0, TileMode.CLAMP));
            mMenuBackgroundPaint.setStyle(Style.FILL);
            mMenuBackgroundPaint.setDither(true);

            mBoardBorderPaint = new Paint();
            mBoardBorderPaint.setStyle(Style.STROKE);
            mBoardBorderPaint.setColor(0xFFE0DFA1);

            mBoardBackgroundPaint = new Paint();
            mBoardBackgroundPaint.setStyle(Style.FILL);
            mBoardBackgroundPaint.setDither(true);

            mProgressPaint = new Paint();
            mProgressPaint.setColor(0xFFFF7300);
            mProgressPaint.setStyle(Style.FILL);
            mProgressPaint.setShader(mMenuGradients[MENU_COLOR_RED]);
            mProgressPaint.setAntiAlias(true);

            mProgressBackgroundPaint = new Paint();
            mProgressBackgroundPaint.setColor(0xFF777777);
            mProgressBackgroundPaint.setStyle(Style.STROKE);
            mProgressBackgroundPaint.setStrokeWidth(0.0f);
            mProgressBackgroundPaint.setAntiAlias(true);

            mTextStrokePaint = new Paint();
            mTextStrokePaint.setTextAlign(Align.CENTER);
            mTextStrokePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextStrokePaint.setColor(0xFF444444);
            mTextStrokePaint.setStyle(Style.STROKE);
            mTextStrokePaint.setAntiAlias(true);

            mTextPaint = new Paint();
            mTextPaint.setTextAlign(Align.CENTER);
            mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextPaint.setAntiAlias(true);

            mTextLogoStrokePaint = new Paint();
            mTextLogoStrokePaint.setTextAlign(Align.CENTER);
            mTextLogoStrokePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/NASALIZA.TTF"));
            mTextLogoStrokePaint.setStyle(Style.FILL);
            mTextLogoStrokePaint.setColor(0xFF666666);
            mTextLogoStrokePaint.setAntiAlias(true);

            mTextLogoPaint = new Paint();
            mTextLogoPaint.setTextAlign(Align.CENTER);
            mTextLogoPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/NASALIZA.TTF"));
            mTextLogoPaint.setStyle(Style.FILL);
            mTextLogoPaint.setAntiAlias(true);

            mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            mBitmapPaint.setAntiAlias(true);

            // One timer for the score tick and another for the long-touch check, so a pending
            // long-touch task never delays the score.
            mTimer = new Timer();
            mTimerLongTouch = new Timer();

            // Read before the menu items are built, so the SOUND label shows the stored setting.
            mSoundOn = getAppSoundOn();

            //buttons position
            mMenuItem[MENU_PHOTO] = new MenuItem("PHOTO PUZZLE", 0.27f, 0.38f, false, MENU_COLOR_GREEN);
            mMenuItem[MENU_GALLERY] = new MenuItem("GALLERY PUZZLE", 0.73f, 0.38f, false, MENU_COLOR_GREEN);
            mMenuItem[MENU_SOUND] = new MenuItem("SOUND " + (mSoundOn ? "ON" : "OFF"), 0.27f, 0.6f , false, MENU_COLOR_YELLOW);
            mMenuItem[MENU_BESTSCORES] = new MenuItem("BEST SCORES", 0.73f, 0.6f, false, MENU_COLOR_YELLOW);
            mMenuItem[MENU_ABOUT] = new MenuItem("ABOUT", 0.27f, 0.82f, false, MENU_COLOR_YELLOW);
            mMenuItem[MENU_QUIT] = new MenuItem("QUIT", 0.73f, 0.82f, false, MENU_COLOR_RED);
            mMenuItem[MENU_PUZZLE16] = new MenuItem("16", 0.15f, 0.25f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_PUZZLE36] = new MenuItem("36", 0.38333f, 0.25f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_PUZZLE64] = new MenuItem("64", 0.61666f, 0.25f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_PUZZLE100] = new MenuItem("100", 0.85f, 0.25f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_PUZZLE144] = new MenuItem("144", 0.15f, 0.7f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_PUZZLE196] = new MenuItem("196", 0.38333f, 0.7f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_PUZZLE256] = new MenuItem("256", 0.61666f, 0.7f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_PUZZLE400] = new MenuItem("400", 0.85f, 0.7f, true, MENU_COLOR_YELLOW);
            mMenuItem[MENU_RESUME] = new MenuItem("RESUME", 0.73f, 0.82f, false, MENU_COLOR_GREEN);
            mMenuItem[MENU_RESTART] = new MenuItem("RESTART", 0.73f, 0.6f, false, MENU_COLOR_YELLOW);
            mMenuItem[MENU_QUITPUZZLE] = new MenuItem("QUIT THIS PUZZLE", 0.27f, 0.82f, false, MENU_COLOR_RED);
            mMenuItem[MENU_YES] = new MenuItem("YES", 0.73f, 0.82f, false, MENU_COLOR_GREEN);
            mMenuItem[MENU_NO] = new MenuItem("NO", 0.27f, 0.82f, false, MENU_COLOR_RED);

            // Best-score cells use the same grid as the puzzle-size buttons, converted to pixels
            // here.
            mBestScores[0] = new BestScore((int)(0.15f*mWidth), (int)(0.25f*mHeight), "16 pieces");
            mBestScores[1] = new BestScore((int)(0.38333f*mWidth), (int)(0.25f*mHeight), "36 pieces");
            mBestScores[2] = new BestScore((int)(0.61666f*mWidth), (int)(0.25f*mHeight), "64 pieces");
            mBestScores[3] = new BestScore((int)(0.85f*mWidth), (int)(0.25f*mHeight), "100 pieces");
            mBestScores[4] = new BestScore((int)(0.15f*mWidth), (int)(0.7f*mHeight), "144 pieces");
            mBestScores[5] = new BestScore((int)(0.38333f*mWidth), (int)(0.7f*mHeight), "196 pieces");
            mBestScores[6] = new BestScore((int)(0.61666f*mWidth), (int)(0.7f*mHeight), "256 pieces");
            mBestScores[7] = new BestScore((int)(0.85f*mWidth), (int)(0.7f*mHeight), "400 pieces");

            mResuming = false;
        }

        //saving status
        public void saveAppState() {

            // When a puzzle is in play or paused, it saves every piece's four sides, position and
            // rotation, plus grid size, score and board origin, and sets the next state to the
            // resume question. Otherwise the next launch starts at the intro. The sound setting is
            // saved either way. commit writes synchronously before returning. The image URI is
            // read from KEY_URI, which this method does not write.
            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            if (mState == STATE_RUNNING || mState == STATE_PAUSE_MENU) {

                for (int m = 0; m < mNLines; m++) {
                    for (int n = 0; n < mNColumns; n++) {
                        // The sides stored are the current, possibly rotated ones. computePart
                        // undoes the swap for pieces saved as rotated.
                        editor.putInt("PART_" + n + "_" + m + "_SIDE1", mParts[n][m].side1);
                        editor.putInt("PART_" + n + "_" + m + "_SIDE2", mParts[n][m].side2);
                        editor.putInt("PART_" + n + "_" + m + "_SIDE3", mParts[n][m].side3);
                        editor.putInt("PART_" + n + "_" + m + "_SIDE4", mParts[n][m].side4);
                        editor.putInt("PART_" + n + "_" + m + "_X", mParts[n][m].x);
                        editor.putInt("PART_" + n + "_" + m + "_Y", mParts[n][m].y);
                        editor.putInt("PART_" + n + "_" + m + "_ROTATED", (mParts[n][m].mRotated ? 1 : 0));
                    }
                }

                editor.putInt("LINES", mNLines);
                editor.putInt("COLUMNS", mNColumns);
                editor.putLong("SCORE", mScoreValue);
                editor.putInt("BOARDX", mBoardX);
                editor.putInt("BOARDY", mBoardY);
                editor.putInt(KEY_NEXT_STATE, STATE_RESUME_MENU);

            } else
                editor.putInt(KEY_NEXT_STATE, STATE_INTRO);

            editor.putBoolean("SOUND", mSoundOn);

            //Commit the edits!
            editor.commit();
        }

        //return sound setting
        public boolean getAppSoundOn() {
            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            // Sound defaults to off when nothing has been saved.
            return settings.getBoolean("SOUND", false);
        }

        /**
         * Decodes the image at the URI and returns it exactly width by height. It scales the image
         * to cover that size and crops the centre. It returns null when the URI cannot be opened,
         * when decoding fails or when memory runs out. Example: a 1920x1080 photo for 800x480
         * decodes at sample size 2 to 960x540. It is wider than the target, so it is scaled to
         * 853x480 and cropped from x = 26.
         */
        private Bitmap readBitmap(Uri selectedImage, int width, int height) {

            AssetFileDescriptor fileDescriptor = null;
            Bitmap bitmap = null;

            try {
                // Grants this package read access to the URI before opening it.
                mContext.grantUriPermission(mContext.getPackageName(), selectedImage, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileDescriptor = mContext.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
            } catch (Throwable e) {
                //without a descriptor nothing can be decoded
                return null;
            }

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The first pass reads only the dimensions, so the sample size can be chosen
                // without loading pixels.
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

                Bitmap bms = null;

                // The bounds pass leaves outWidth at -1 when the data cannot be decoded. bms then
                // stays null and null is returned.
                if (options.outWidth != -1) {
                    if (options.outWidth > (width * 2)) {
                        // Subsampling applies only when the image is more than twice the target,
                        // so the decoded image is never much smaller than the target. The larger
                        // of the width and height ratios wins.
                        options.inSampleSize = options.outWidth / width;
                    }

                    if (options.outHeight > (height * 2)) {
                        if ((options.outHeight / height) > (options.outWidth / width)) {
                            options.inSampleSize = options.outHeight / height;
                        }
                    }

                    options.inJustDecodeBounds = false;
                    // Keeps the decoder from rescaling for screen density, so the sizes above hold
                    // in pixels.
                    options.inScaled = false;

                    Bitmap bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

                    //scale and crop to width,height
                    if (((float) bm.getWidth() / (float) bm.getHeight()) < ((float) width / (float) height)) {
                        // Narrower than the target: scaled to the target width, then a band of the
                        // target height is cut from the vertical middle.
                        bm = Bitmap.createScaledBitmap(bm, width, (int) (width / ((float) bm.getWidth() / (float) bm.getHeight())), true);
                        bms = Bitmap.createBitmap(bm, 0, (bm.getHeight() - height) / 2, width, height);
                    } else if (((float) bm.getWidth() / (float) bm.getHeight()) > ((float) width / (float) height)) {
                        // Wider than the target: scaled to the target height, then cropped from
                        // the horizontal middle.
                        bm = Bitmap.createScaledBitmap(bm, (int) (height * ((float) bm.getWidth() / (float) bm.getHeight())), height, true);
                        bms = Bitmap.createBitmap(bm, (bm.getWidth() - width) / 2, 0, width, height);
                    } else {
                        // Same aspect ratio: a plain scale, with no crop.
                        bms = Bitmap.createScaledBitmap(bm, width, height, true);
                    }

                    //the result may be the same bitmap when no scaling or cropping was needed
                    if (bm != bms)
                        bm.recycle();

                    System.gc();
                }

                fileDescriptor.close();

                // Stays null on every failure path, since the catch blocks only swallow the error.
                bitmap = bms;

            } catch (OutOfMemoryError e) {

            } catch (IOException e) {

            } catch (NullPointerException e) {

            } finally {
                // closing twice does no harm; a failed decode still closes the descriptor
                try {
                    if (fileDescriptor != null)
                        fileDescriptor.close();
                } catch (IOException e) {
                }
            }

            return bitmap;
        }

        /**
         * True when the URI can still be opened for reading. A failure that happens only while
         * closing still counts as present. Best-score entries whose images are gone are skipped
         * this way.
         */
        private boolean checkBitmapExistence(Uri selectedImage) {
            try {
                AssetFileDescriptor fileDescriptor = mContext.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
                if (fileDescriptor != null)
                    fileDescriptor.close();
                return true;
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                // it opened; only closing failed
                return true;
            }
        }

        /**
         * State to enter at startup. The intro is the default when nothing has been saved.
         */
        public int getRestoreAppState() {
            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            return settings.getInt(KEY_NEXT_STATE, STATE_INTRO);
        }

        //restore status
        public void restoreAppState() {
            // Rebuilds state from preferences. It reads the image URI and the saved next state,
            // drops any loaded picture and rereads the screen size. For the size menu or the
            // resume question it reloads the picture. If the picture cannot be loaded, it falls
            // back to the main menu. A missing URI parses the placeholder string, which fails to
            // load and takes that fallback. The method assigns mState, so callers should not
            // overwrite it afterwards.
            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            String imgPath = settings.getString(KEY_URI, "error");
            mState = settings.getInt(KEY_NEXT_STATE, STATE_INTRO);

            if (mImg != null) {
                mImg.recycle();
                mImg = null;
                System.gc();
            }

            setScreenRes();

            if (mState == STATE_GAME_MENU || mState == STATE_RESUME_MENU) {
                mUri = Uri.parse(imgPath);

                // Compares pixel counts. Any screen with more than 800x480 pixels decodes at
                // exactly 800x480, cropped to that aspect. For example, 1280x720 has 921600 pixels
                // against 384000.
                if (mWidth*mHeight > (mMaxImgWidth * mMaxImgHeight)) {

                    mScaleFactor  = 1;
                    mImg          = readBitmap(mUri, mMaxImgWidth, mMaxImgHeight);
                } else {

                    mScaleFactor  = 1;
                    mImg          = readBitmap(mUri, mWidth, mHeight);
                }

                if (mImg == null) {

                    // Shown from the main thread: RESTART and the game menu call this on the game
                    // thread, which has no looper for a Toast.
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Error loading image!", Toast.LENGTH_LONG).show();
                        }
                    });

                    //CONTINUE MENU
                    mState = STATE_MAIN_MENU;

                } else {

                    // Resuming restores grid size and elapsed score, and looks up the best score
                    // for the grid. preComputeParts and computePart restore the rest from
                    // preferences.
                    if (mState == STATE_RESUME_MENU) {
                        mResuming         = true;
                        mNLines           = settings.getInt("LINES", 0);
                        mNColumns         = settings.getInt("COLUMNS", 0);
                        mScoreValue       = settings.getLong("SCORE", 0);

                        // Same line-count-to-slot mapping as checkWinState. A line count outside
                        // the list leaves mCurrentBestScore unchanged.
                        switch (mNLines) {
                        case 4:
                            mCurrentBestScore = getBestScore(0);
                            break;
                        case 6:
                            mCurrentBestScore = getBestScore(1);
                            break;
                        case 8:
                            mCurrentBestScore = getBestScore(2);
                            break;
                        case 10:
                            mCurrentBestScore = getBestScore(3);
                            break;
                        case 12:
                            mCurrentBestScore = getBestScore(4);
                            break;
                        case 14:
                            mCurrentBestScore = getBestScore(5);
                            break;
                        case 16:
                            mCurrentBestScore = getBestScore(6);
                            break;
                        case 20:
                            mCurrentBestScore = getBestScore(7);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Takes effect at the next loop test. A frame already in progress is finished first.
         */
        public void setRunning(boolean b) {
            mRun = b;
        }

        public void setState(int state) {
            mState = state;
        }

        /**
         * Clears show and pressed flags on every item, so each state starts clean and shows only
         * its own buttons.
         */
        private void setMenuItemsOff() {
            for (int i = 0; i < MENU_ITEMS; i++) {
                mMenuItem[i].mPressed = false;
                mMenuItem[i].mShow = false;
            }
        }

        private void logMEM() {
        }

        /**
         * Called on the game thread with the holder lock held. It runs once for each requested
         * state and then sets mRunningState, so it is not re-entered. The preparing states instead
         * change mState again, or in the cutting state never set mRunningState. The next frame
         * therefore calls this again, cutting one piece per frame while the progress screen stays
         * up.
         */
        private void checkState() {
            logMEM();

            switch (mState) {

                case (STATE_INTRO): {
                    // Entering the intro frees the picture and pieces before loading the intro
                    // image.
                    freeResources();
                    setMenuItemsOff();
                    mIntroImage = BitmapFactory.decodeResource(mRes, R.mipmap.intro);
                    mRunningState = mState;
                    break;

                }
                case (STATE_MAIN_MENU): {
                    // The main menu is where a new game starts, so resume mode and the score are
                    // reset here.
                    mResuming = false;
                    mScoreValue = 0;
                    setMenuItemsOff();
                    freeResources();
                    mMenuItem[MENU_PHOTO].mShow = true;
                    mMenuItem[MENU_GALLERY].mShow = true;
                    mMenuItem[MENU_SOUND].mShow = true;
                    mMenuItem[MENU_BESTSCORES].mShow = true;
                    mMenuItem[MENU_ABOUT].mShow = true;
                    mMenuItem[MENU_QUIT].mShow = true;
                    mRunningState = mState;
                    break;

                }
                case (STATE_GALLERY): {
                    // Hands off to another activity and stops this loop. When the surface returns,
                    // surfaceCreated makes a fresh thread that restores the saved state. TYPE is 0
                    // here and 1 for the photo entry below.
                    mGalleryIntent = new Intent(mContext, GalleryActivity.class);
                    mGalleryIntent.putExtra("TYPE", 0);
                    mContext.startActivity(mGalleryIntent);
                    setRunning(false);
                    mRunningState = mState;
                    break;
                }
                case (STATE_PHOTO): {
                    mGalleryIntent = new Intent(mContext, GalleryActivity.class);
                    mGalleryIntent.putExtra("TYPE", 1);
                    mContext.startActivity(mGalleryIntent);
                    setRunning(false);
                    mRunningState = mState;
                    break;
                }
                case (STATE_GAME_MENU): {
                    setMenuItemsOff();
                    mMenuItem[MENU_PUZZLE16].mShow = true;
                    mMenuItem[MENU_PUZZLE36].mShow = true;
                    mMenuItem[MENU_PUZZLE64].mShow = true;
                    mMenuItem[MENU_PUZZLE100].mShow = true;
                    mMenuItem[MENU_PUZZLE144].mShow = true;
                    mMenuItem[MENU_PUZZLE196].mShow = true;
                    mMenuItem[MENU_PUZZLE256].mShow = true;
                    mMenuItem[MENU_PUZZLE400].mShow = true;
                    // Piece bitmaps are freed when choosing a new size, but the picture is kept
                    // for the button art.
                    freePartsResources();

                    if (mImg == null) {

                        // Without a picture, it is loaded from preferences. That may redirect
                        // mState, for example to the main menu when the picture cannot be read.
                        restoreAppState();

                    } else {


                        // Button art is about an eighth of the width by a fifth of the height of
                        // the screen.
                        buildMenuItemImage((int) (mWidth/7.5), mHeight/5);
                    }
                    mRunningState = mState;
                    break;
                }
                case (STATE_PLAY_BEST_SCORE):
                case (STATE_RESTART): {
                    // restoreAppState reads the state saved by whoever requested this transition.
                    // For a best-score replay, checkBestScoreClick has just stored the image and
                    // set the size menu as the next state.
                    mRunningState = mState;

                    freeResources();
                    restoreAppState();
                    break;
                }

                case (STATE_PAUSE_MENU): {
                    setMenuItemsOff();
                    mMenuItem[MENU_RESUME].mShow = true;
                    mMenuItem[MENU_RESTART].mShow = true;
                    mMenuItem[MENU_SOUND].mShow = true;
                    mMenuItem[MENU_QUITPUZZLE].mShow = true;
                    mRunningState = mState;

                    break;
                }
                case (STATE_PRERUNNING): {
                    // Setup for a new or resumed puzzle. On success the cutting state takes over
                    // on the next frame, with mRunningState left here so the progress screen keeps
                    // drawing. On failure it returns to the main menu.
                    mPreRunningProgress = 0.0f;

                    freeMenuItemResources();
                    setMenuItemsOff();
                    mRunningState = mState;
                    if (preComputeParts(mNLines, mNColumns)) {
                        mState = STATE_PRERUNNING_COMPUTING;
                    } else {
                        Log.w("ERROR", "ERROR processing IMAGE!");
                        mState = STATE_MAIN_MENU;
                    }

                    break;
                }
                case (STATE_PRERUNNING_COMPUTING): {

                    // All pieces are cut once the column cursor passes the last column. The
                    // padding is then cropped off and the picture shrunk to 80% of the screen for
                    // the solution overlay, before the pieces are placed.
                    if (imgi >= mNColumns || imgj >= mNLines) {
                        mImg = removeExtraImgPercent(mImg, (int) (mPartSizeX * mExtraPartPercent), (int) (mPartSizeY * mExtraPartPercent), (mImg.getWidth() - (mPartSizeX * mNColumns)), (mImg.getHeight() - (mPartSizeY * mNLines)));
                        mImg = reduceImg(mImg, (int) (mWidth * 0.8), (int) (mHeight * 0.8));

                        if (mResuming) {
                            // A resumed game needs every saved position. If any is missing, it
                            // abandons the game and returns to the main menu.
                            if (!setInitialPositionsResuming()) {
                                mState = STATE_MAIN_MENU;
                                break;
                            }
                        } else
                            setInitialPositions();
                        mState = STATE_RUNNING;

                    } else {
                        // Cuts one piece per frame. mRunningState stays at the preparing state, so
                        // the next frame comes back here.
                        if (!computePart()) {
                            mState = STATE_MAIN_MENU;
                        }
                    }

                    break;
                }

                case (STATE_RUNNING): {

                    // Clears the preparing progress so the next preparation starts its bar at
                    // zero.
                    mPreRunningProgress = 0;

                    setMenuItemsOff();

                    // Only one score task may be pending. doCountUp clears the field once the game
                    // is no longer running, so returning from pause schedules a new chain here.
                    if (mScoreTask == null) {

                        mScoreTask = new TimerTask() {
                            @Override
                            public void run() {
                                doCountUp();
                            }
                        };

                        // A one-shot task. doCountUp reschedules itself, giving one tick per
                        // second.
                        mTimer.schedule(mScoreTask, mTaskIntervalInMillis);
                    }

                    mRunningState = mState;

                    break;
                }
                case (STATE_BEST_SCORES): {
                    setMenuItemsOff();
                    // Reloads labels and thumbnails each time the screen opens, so new records
                    // show up.
                    prepareBestScores();
                    mRunningState = mState;
                    break;
                }
                case (STATE_RESUME_MENU): {
                    setMenuItemsOff();
                    mMenuItem[MENU_YES].mShow = true;
                    mMenuItem[MENU_NO].mShow = true;
                    mRunningState = mState;

                    break;
                }
                case (STATE_WIN): {
                    // Nothing to set up. Drawing continues with the board, and checkWinState has
                    // already recentred the pieces.
                    mRunningState = mState;
                    break;
                }
                case (STATE_ABOUT): {
                    prepareAbout();
                    setMenuItemsOff();
                    mRunningState = mState;
                    break;
                }
                case (STATE_QUIT): {
                    // quit ends the process, so nothing after this call runs.
                    quit();
                    mRunningState = mState;

                    break;
                }
                case (STATE_BUY): {
                    // The purchase question reuses the YES and NO buttons of the resume question.
                    setMenuItemsOff();
                    mMenuItem[MENU_YES].mShow = true;
                    mMenuItem[MENU_NO].mShow = true;
                    mRunningState = mState;

                    break;
                }

                case (STATE_END): {
                    setMenuItemsOff();
                    mRunningState = mState;

                    break;
                }

            }
        }

        /**
         * surfaceChanged always passes the larger dimension first.
         */
        void setScreenRes(int width, int height) {
            mWidth  = width;
            mHeight = height;
        }

        /**
         * Reads the display and always stores landscape order. A 480x800 portrait reading becomes
         * 800x480.
         */
        void setScreenRes() {
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            mWidth  = display.getWidth();
            mHeight = display.getHeight();

            if (mWidth < mHeight) {
                mWidth = mHeight;
                mHeight = display.getWidth();
            }
        }

        @Override
        public void run() {
            Canvas c = null;

            while (mRun) {
                try {

                    mSurfaceHolder = getHolder();
                    // lockCanvas can return null while the surface is not ready. doDraw skips
                    // null, and the finally block posts only a real canvas.
                    c = mSurfaceHolder.lockCanvas(null);

                    synchronized (mSurfaceHolder) {
                        if (mState != mRunningState) {
                            checkState();
                        }

                        long cTime  = System.currentTimeMillis();
                        long dt     = cTime - mCurrentTime;

                        if (mAutoPan) {
                            updateAutoPan(dt);
                        }

                        if (mAutoMove) {
                            updateAutoMove(dt);
                        }

                        if (mPartRotating) {
                            updateAutoRotate(dt);
                        }

                        // The zoom animation runs only while the current zoom differs from its
                        // target.
                        if (mZoomFactor != mZoomFactorInc) {

                            updateAutoZoom(dt);
                        }

                        // The frame time is stored only after all animations used the old value,
                        // so each gets the same dt.
                        mCurrentTime = cTime;

                        doDraw(c, dt);
                    }

                } finally {
                    if (c != null) {
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        /**
         * The angle advances 180 degrees per 250 ms. A 16 ms frame adds 11.52 degrees. At 180
         * degrees the real rotatePart runs and the animation ends. The rotated bitmap then looks
         * the same as the animation's last frame.
         */
        private void updateAutoRotate(long dt) {

            mRotatingAng += ((dt*180.0f)/ (mRotatingClickTime+50));

            if (mRotatingAng >= 180.0f) {

                mRotatingAng = 0.0f;
                mPartRotating = false;
                rotatePart(mri, mrj);
                mri = -1;
                mrj = -1;
            }

        }

        /**
         * Scrolls the board against the auto-move direction at mAutoMoveInc pixels per second.
         * moveBackground leaves moving pieces alone, so the held piece travels across the board
         * while staying under the finger. For example, 480 px/s over 20 ms shifts the board by 9
         * px.
         */
        private void updateAutoMove(long dt) {

            moveBackground(mx - (int) (mAutoMoveIncX * (dt) / 1000), my - (int) (mAutoMoveIncY * (dt) / 1000));

        }

        /**
         * Advances a virtual finger by the fling speed and feeds it to doTouchMove as an ordinary
         * background drag. Each frame the speed shrinks by a factor of 1 - dt/2000: at 1000 px/s
         * with 20 ms frames it moves 20 px and drops to 990. Integer truncation eventually stops
         * it.
         */
        private void updateAutoPan(long dt) {

            mupxpos += (int) (mAutoPanIncX * (dt) / 1000);
            mupypos += (int) (mAutoPanIncY * (dt) / 1000);

            doTouchMove(mupxpos, mupypos);

            mAutoPanIncX *= 1.0 - ((dt * 0.5) / 1000);
            mAutoPanIncY *= 1.0 - ((dt * 0.5) / 1000);

            mAutoPan = ((mAutoPanIncX != 0) || (mAutoPanIncY != 0));
        }

        /**
         * Steps the zoom toward its target by mZoomInc per 100 ms and snaps to the target when a
         * step would overshoot. It then clamps the zoom between the board-fitting floor and 4.
         * With a step of 0.136 and 20 ms frames, each frame changes the zoom by about 0.027.
         */
        private void updateAutoZoom(long dt) {

            if ((mZoomFactorInc != mZoomFactor) && (Math.signum(mZoomFactorInc - mZoomFactor) == Math.signum(mZoomFactorInc - (mZoomFactor + Math.signum(mZoomFactorInc - mZoomFactor) * mZoomInc * dt / 100)))) {

                mZoomFactor += Math.signum(mZoomFactorInc - mZoomFactor) * mZoomInc * dt / 100;

            } else {

                mZoomFactor = mZoomFactorInc;

            }

            if (mZoomFactor > 4)
                mZoomFactor = 4;

            //limit zoom to the board size
            if (((mBoardExtraBorder * 2) + mBoardHeight) * mZoomFactor < mHeight){
                mZoomFactor = (float)mHeight / ((mBoardExtraBorder * 2) + mBoardHeight);
            }

            if (((mBoardExtraBorder * 2) + mBoardWidth) * mZoomFactor < mWidth){
                mZoomFactor = (float)mWidth / ((mBoardExtraBorder * 2) + mBoardWidth);
            }

            //keep the board edges inside the screen
            if (yToScale(0) < mBoardY - mBoardExtraBorder) {
                moveBackground(mx, my - (mBoardY - mBoardExtraBorder - yToScale(0)));
            }

            if (yToScale(mHeight) > mBoardY + mBoardHeight + mBoardExtraBorder) {
                moveBackground(mx, my - (mBoardY + mBoardHeight + mBoardExtraBorder - yToScale(mHeight)));
            }

            if (xToScale(0) < mBoardX - mBoardExtraBorder) {
                moveBackground(mx - (mBoardX - mBoardExtraBorder - xToScale(0)), my);
            }

            if (xToScale(mWidth) > mBoardX + mBoardWidth + mBoardExtraBorder) {
                moveBackground(mx - (mBoardX + mBoardWidth + mBoardExtraBorder - xToScale(mWidth)), my);
            }
        }

        /* Draw method */
        private void drawMenuItems(Canvas canvas, int fontSize) {
            // Puzzle-size buttons draw the piece-shaped art centred on their spot, using the size
            // of the pressed bitmap because both share a size. Other buttons draw a rounded
            // rectangle two fifths of the screen wide and a sixth tall over a shadow offset by
            // mMenuItemsLift. A pressed button shifts onto its shadow. Text baselines sit two
            // fifths of a font size below centre: 12 px for a 32 px font.
            for (int i = 0; i < MENU_ITEMS; i++) {
                if (mMenuItem[i].mShow) {

                    mMenuItem[i].mSize = fontSize;

                    if (mMenuItem[i].mShowImage) {
                        setTextSizeColor(fontSize, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);

                        // The art may be freed while the screen is still shown, so each bitmap is
                        // checked for null before drawing.
                        if (mMenuItemBackgroundShadow != null)
                            canvas.drawBitmap(mMenuItemBackgroundShadow, (int) (mMenuItem[i].mXPercent * mWidth) - (int) (mMenuItemBackgroundPressed.getWidth() * 0.5), (int) (mMenuItem[i].mYPercent * mHeight) - (int) (mMenuItemBackgroundPressed.getHeight() * 0.5), null);

                        if (mFree) {
                            // In the free version, the sizes above 36 always use the washed-out
                            // pressed art.
                            if (((mMenuItem[i].mPressed) || i == MENU_PUZZLE64 || i == MENU_PUZZLE100 || i == MENU_PUZZLE144 || i == MENU_PUZZLE196 || i == MENU_PUZZLE256 || i == MENU_PUZZLE400 ? mMenuItemBackgroundPressed : mMenuItemBackground) != null)
                                canvas.drawBitmap(((mMenuItem[i].mPressed) || i == MENU_PUZZLE64 || i == MENU_PUZZLE100 || i == MENU_PUZZLE144 || i == MENU_PUZZLE196 || i == MENU_PUZZLE256 || i == MENU_PUZZLE400 ? mMenuItemBackgroundPressed : mMenuItemBackground), (int) (mMenuItem[i].mXPercent * mWidth) - (int) (mMenuItemBackgroundPressed.getWidth() * 0.5), (int) (mMenuItem[i].mYPercent * mHeight) - (int) (mMenuItemBackgroundPressed.getHeight() * 0.5), null);

                        } else {
                            if ((mMenuItem[i].mPressed ? mMenuItemBackgroundPressed : mMenuItemBackground) != null)
                                canvas.drawBitmap((mMenuItem[i].mPressed ? mMenuItemBackgroundPressed : mMenuItemBackground), (int) (mMenuItem[i].mXPercent * mWidth) - (int) (mMenuItemBackgroundPressed.getWidth() * 0.5), (int) (mMenuItem[i].mYPercent * mHeight) - (int) (mMenuItemBackgroundPressed.getHeight() * 0.5), null);
                        }

                        canvas.drawText(mMenuItem[i].mText, (int) (mMenuItem[i].mXPercent * mWidth), (int) ((mMenuItem[i].mYPercent * mHeight) + ((fontSize * 2) / 5)), mTextStrokePaint);
                        canvas.drawText(mMenuItem[i].mText, (int) (mMenuItem[i].mXPercent * mWidth), (int) ((mMenuItem[i].mYPercent * mHeight) + ((fontSize * 2) / 5)), mTextPaint);
                    } else {
                        setTextSizeColor(fontSize, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);

                        mDrawableMenuShadow.setBounds((int) (mMenuItem[i].mXPercent * mWidth) - mWidth / 5 + mMenuItemsLift, (int) (mMenuItem[i].mYPercent * mHeight) - mHeight / 12 + mMenuItemsLift, (int) (mMenuItem[i].mXPercent * mWidth) + mWidth / 5 + mMenuItemsLift, (int) (mMenuItem[i].mYPercent * mHeight) + mHeight / 12 + mMenuItemsLift);
                        mDrawableMenuShadow.draw(canvas);

                        mDrawableMenu.setBounds((int) (mMenuItem[i].mXPercent * mWidth) - mWidth / 5 + (mMenuItem[i].mPressed ? mMenuItemsLift : 0), (int) (mMenuItem[i].mYPercent * mHeight) - mHeight / 12 + (mMenuItem[i].mPressed ? mMenuItemsLift : 0), (int) (mMenuItem[i].mXPercent * mWidth) + mWidth / 5 + (mMenuItem[i].mPressed ? mMenuItemsLift : 0), (int) (mMenuItem[i].mYPercent * mHeight) + mHeight / 12 + (mMenuItem[i].mPressed ? mMenuItemsLift : 0));
                        mDrawableMenu.getPaint().setShader(mMenuGradients[mMenuItem[i].mColor]);
                        mDrawableMenu.getPaint().setMaskFilter(null);
                        mDrawableMenu.draw(canvas);

                        canvas.drawText(mMenuItem[i].mText, (int) (mMenuItem[i].mXPercent * mWidth) + (mMenuItem[i].mPressed ? mMenuItemsLift : 0), (int) ((mMenuItem[i].mYPercent * mHeight) + ((fontSize * 2) / 5)) + (mMenuItem[i].mPressed ? mMenuItemsLift : 0), mTextStrokePaint);
                        canvas.drawText(mMenuItem[i].mText, (int) (mMenuItem[i].mXPercent * mWidth) + (mMenuItem[i].mPressed ? mMenuItemsLift : 0), (int) ((mMenuItem[i].mYPercent * mHeight) + ((fontSize * 2) / 5)) + (mMenuItem[i].mPressed ? mMenuItemsLift : 0), mTextPaint);
                    }
                }
            }
        }

        private void freeAboutResources() {
            if (mAboutImage != null) {
                mAboutImage.recycle();
                mAboutImage = null;
                System.gc();
            }
        }

        private void prepareAbout() {
            freeAboutResources();
            mAboutImage         = BitmapFactory.decodeResource(mRes, R.mipmap.about);
        }

        /**
         * For each slot, builds the score text and a thumbnail a fifth of the screen in each
         * direction. A slot whose stored image is missing or unreadable gets a black placeholder
         * of the same size. The previous thumbnail is recycled first.
         */
        private void prepareBestScores() {
            for (int i = 0; i < 8; i++) {

                long bestscorevalue = getBestScore(i);

                // 0 is the stored value for "no score yet".
                mBestScores[i].mTextDown = bestscorevalue == 0 ? "N/A" : bestscorevalue + " seconds";

                if (mBestScores[i].mImg != null) {
                    mBestScores[i].mImg.recycle();
                    mBestScores[i].mImg = null;
                    System.gc();
                }

                String uriStr = getBestScoreUriStr(i);

                // The empty string is the default for a slot that never got a best score.
                if (uriStr.compareTo("") != 0) {

                    Uri uri = Uri.parse(uriStr);

                    //read bitmap if it exists
                    if (checkBitmapExistence(uri)) {
                        mBestScores[i].mImg = readBitmap(uri, (int) (mWidth * 0.2), (int) (mHeight * 0.2));
                    }
                }

                if (uriStr.compareTo("") == 0 || mBestScores[i].mImg == null) {
                    mBestScores[i].mImg = Bitmap.createBitmap((int) (mWidth * 0.2), (int) (mHeight * 0.2), Config.ARGB_8888);
                    Canvas c = new Canvas(mBestScores[i].mImg);

                    c.drawARGB(255, 0, 0, 0);
                }
            }
        }

        /**
         * The thumbnail is drawn centred on the slot with a soft shadow. The size label goes 13%
         * of the screen height above the centre and the score below. The shadow layer is cleared
         * afterwards because mBitmapPaint is shared with the about screen.
         */
        private void drawBestScores(Canvas canvas, int fontSize) {
            float shadowOffset = fontSize / 5;
            mBitmapPaint.setShadowLayer(fontSize / 5, shadowOffset, shadowOffset, 0x88AAAAAA);
            setTextSizeColor(fontSize, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);

            for (int i = 0; i < 8; i++) {
                canvas.drawBitmap(mBestScores[i].mImg, mBestScores[i].x - (int) (mWidth * 0.1), mBestScores[i].y - (int) (mHeight * 0.1), mBitmapPaint);
                canvas.drawText(mBestScores[i].mTextUp, mBestScores[i].x, mBestScores[i].y - (int) (mHeight * 0.13), mTextStrokePaint);
                canvas.drawText(mBestScores[i].mTextUp, mBestScores[i].x, mBestScores[i].y - (int) (mHeight * 0.13), mTextPaint);
                canvas.drawText(mBestScores[i].mTextDown, mBestScores[i].x, mBestScores[i].y + (int) (mHeight * 0.11) + fontSize, mTextStrokePaint);
                canvas.drawText(mBestScores[i].mTextDown, mBestScores[i].x, mBestScores[i].y + (int) (mHeight * 0.11) + fontSize, mTextPaint);
            }

            mBitmapPaint.clearShadowLayer();
        }

        /**
         * Chooses what to draw by mRunningState, never by mState, so a screen is drawn only after
         * its setup has run.
         */
        private void doDraw(Canvas canvas, long dt) {

            if (canvas != null) {

                switch (mRunningState) {

                    case (STATE_INTRO): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        //intro image width/height ratio is 1.3726542
                        mPartRectF.set((mWidth / 2) - 1.3726542f * mHeight / 2 / 2, mHeight * 1 / 6, (mWidth / 2) + 1.3726542f * mHeight / 2 / 2, (mHeight * 1 / 6) + mHeight / 2);
                        // A null source rectangle draws the whole intro image scaled into the
                        // rectangle.
                        canvas.drawBitmap(mIntroImage, null, mPartRectF, null);

                        // The logo's gradient is anchored at the same baseline the logo is drawn
                        // on.
                        setTextLogoSize(mHeight / 6, (mHeight * 270 / 320));
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (mHeight * 270 / 320), mTextLogoStrokePaint);
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (mHeight * 270 / 320), mTextLogoPaint);

                        break;
                    }
                    case (STATE_MAIN_MENU):
                    case (STATE_PAUSE_MENU): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        setTextLogoSize(mHeight / 6, (int) (mHeight * 0.2));
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.2), mTextLogoStrokePaint);
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.2), mTextLogoPaint);

                        drawMenuItems(canvas, mHeight / 15);

                        break;
                    }

                    case (STATE_GAME_MENU): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        drawMenuItems(canvas, mHeight / 15);

                        break;
                    }
                    case (STATE_RESUME_MENU): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        // The gradient is anchored at 18% height while the logo is drawn at 20%,
                        // so the gradient band sits slightly higher than on the main menu.
                        setTextLogoSize(mHeight / 6, (int) (mHeight * 0.18));
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.2), mTextLogoStrokePaint);
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.2), mTextLogoPaint);

                        setTextSizeColor(mHeight / 15, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("Resume last Puzzle?", mWidth / 2, (int) (mHeight * 0.5), mTextStrokePaint);
                        canvas.drawText("Resume last Puzzle?", mWidth / 2, (int) (mHeight * 0.5), mTextPaint);

                        drawMenuItems(canvas, mHeight / 15);

                        break;
                    }
                    case (STATE_PRERUNNING):
                    case (STATE_PRERUNNING_COMPUTING): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        setTextSizeColor(mHeight / 10, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        // Shows the grid size, the current record and a progress bar whose fill
                        // width is 60% of the screen times mPreRunningProgress.
                        canvas.drawText(mNLines * mNColumns + " pieces", mWidth / 2, (int) (mHeight * 0.45), mTextStrokePaint);
                        canvas.drawText(mNLines * mNColumns + " pieces", mWidth / 2, (int) (mHeight * 0.45), mTextPaint);

                        setTextSizeColor(mHeight / 20, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("Current best score: " + (mCurrentBestScore == 0 ? "N/A" : (mCurrentBestScore + " seconds")), mWidth / 2, (int) (mHeight * 0.55), mTextStrokePaint);
                        canvas.drawText("Current best score: " + (mCurrentBestScore == 0 ? "N/A" : (mCurrentBestScore + " seconds")), mWidth / 2, (int) (mHeight * 0.55), mTextPaint);

                        canvas.drawRect((int) (mWidth * 0.2) - 2, (int) (mHeight * 0.8 - 4), (int) (mWidth * 0.8) + 2, (int) (mHeight * 0.8 + 4), mProgressBackgroundPaint);
                        canvas.drawRect((int) (mWidth * 0.2), (int) (mHeight * 0.8 - 2), (int) (mWidth * (0.2f + (0.6f * mPreRunningProgress))), (int) (mHeight * 0.8 + 2), mProgressPaint);
                        break;
                    }
                    case (STATE_RUNNING):
                    case (STATE_WIN): {
                        canvas.drawARGB(255, 0, 0, 0);

                        canvas.save();
                        // The board, pieces and rotation animation are drawn under the zoom
                        // transform. The score, icons and win message are drawn after restore, at
                        // screen scale.
                        canvas.scale(mZoomFactor, mZoomFactor, mZoomPointX, mZoomPointY);

                        // A new gradient is built every frame so its centre follows the board as
                        // it pans.
                        mBoardBackgroundPaint.setShader(new RadialGradient(mBoardX + mBoardWidth / 2, mBoardY + mBoardHeight / 2, mBoardWidth / 2, 0xFFFFFFB6, 0xFFCCCC92, TileMode.CLAMP));
                        canvas.drawRect(mBoardX - mBoardExtraBorder, mBoardY - mBoardExtraBorder, mBoardX + mBoardWidth + mBoardExtraBorder, mBoardY + mBoardHeight + mBoardExtraBorder, mBoardBackgroundPaint);
                        canvas.drawRect(mBoardX, mBoardY, mBoardX + mBoardWidth, mBoardY + mBoardHeight, mBoardBorderPaint);

                        //static pieces
                        for (int m = 0; m < mNLines; m++)
                            for (int n = 0; n < mNColumns; n++)
                                if ((!mParts[n][m].mMoving) && (!mPartRotating || m != mri || n != mrj))
                                    canvas.drawBitmap(mParts[n][m].imgShadow, mParts[n][m].x, mParts[n][m].y, null);

                        // Images are drawn in a second pass after all shadows, so no shadow falls
                        // across a neighbouring piece.
                        for (int m = 0; m < mNLines; m++)
                            for (int n = 0; n < mNColumns; n++)
                                if ((!mParts[n][m].mMoving) && (!mPartRotating || m != mri || n != mrj))
                                    canvas.drawBitmap(mParts[n][m].img, mParts[n][m].x, mParts[n][m].y, null);

                        //moving pieces
                        if (mPartsMoving) {

                            // While the held group has not snapped, it is drawn 10% larger about
                            // the finger so it appears lifted. A snapped group is drawn at normal
                            // size in its aligned place.
                            if (!mProximityFound) {
                                canvas.save();
                                canvas.scale(1.1f, 1.1f, mx, my);
                            }

                            // Moving pieces are drawn after the resting ones, so the held group is
                            // always on top.
                            for (int m = 0; m < mNLines; m++)
                                for (int n = 0; n < mNColumns; n++)
                                    if (mParts[n][m].mMoving)
                                        canvas.drawBitmap(mParts[n][m].imgShadow, mParts[n][m].x, mParts[n][m].y, null);

                            for (int m = 0; m < mNLines; m++)
                                for (int n = 0; n < mNColumns; n++)
                                    if (mParts[n][m].mMoving)
                                        canvas.drawBitmap(mParts[n][m].img, mParts[n][m].x, mParts[n][m].y, null);

                            if (!mProximityFound) {
                                canvas.restore();
                            }
                        } else if (mPartRotating && mri != -1 && mrj != -1) {
                            canvas.save();
                            canvas.scale(1.1f, 1.1f, mParts[mrj][mri].x + (mParts[mrj][mri].img.getWidth() / 2), mParts[mrj][mri].y + (mParts[mrj][mri].img.getHeight() / 2));
                            canvas.rotate(mRotatingAng, mParts[mrj][mri].x + (mParts[mrj][mri].img.getWidth() / 2), mParts[mrj][mri].y + (mParts[mrj][mri].img.getHeight() / 2));
                            canvas.drawBitmap(mParts[mrj][mri].imgShadow, mParts[mrj][mri].x, mParts[mrj][mri].y, null);
                            canvas.drawBitmap(mParts[mrj][mri].img, mParts[mrj][mri].x, mParts[mrj][mri].y, null);
                            canvas.restore();
                        }

                        canvas.restore();

                        // On a win, a message slides back and forth above the board. Otherwise the
                        // zoom icons go at the positions checkZoomTouched tests, and the running
                        // score goes top right.
                        if (mState == STATE_WIN) {

                            setTextSizeColor(mHeight / 16, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);

                            // Speed is 30% of the width per two seconds, in whole pixels per
                            // frame. At 800 px and 20 ms that is 2 px. The direction flips at 35%
                            // and 65% of the width.
                            mWinMessageXPos += (mWinMessageDir * (int)(0.3f * mWidth * dt / 2000));

                            if (mWinMessageXPos > (0.65f*mWidth)) {
                                mWinMessageXPos = (int)(0.65f*mWidth);
                                mWinMessageDir *= -1;
                            } else if (mWinMessageXPos < (0.35f*mWidth)) {
                                mWinMessageXPos = (int)(0.35f*mWidth);
                                mWinMessageDir *= -1;
                            }

                            canvas.drawText("Puzzle completed in " + mScoreValue + " seconds", mWinMessageXPos, mHeight / 12, mTextStrokePaint);
                            canvas.drawText("Puzzle completed in " + mScoreValue + " seconds", mWinMessageXPos, mHeight / 12, mTextPaint);
                        } else {

                            //zoom out
                            canvas.drawBitmap(mZoomOutImage, (mWidth-mHeight/6) - (mHeight/48), (mHeight - mHeight*2/6) - (mHeight*2/48), null);
                            //zoom in
                            canvas.drawBitmap(mZoomInImage, (mWidth-mHeight/6) - (mHeight/48), (mHeight - mHeight/6) - (mHeight/48), null);

                            setTextSizeColor(mHeight / 18, Align.RIGHT, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                            canvas.drawText("" + mScoreValue, mWidth - (mWidth / 50), (mHeight / 18) + (mHeight / 100), mTextStrokePaint);
                            canvas.drawText("" + mScoreValue, mWidth - (mWidth / 50), (mHeight / 18) + (mHeight / 100), mTextPaint);
                        }

                        //Solution
                        if (mShowSolution) {
                            // Dims everything with alpha 200, then shows the picture in the middle
                            // 80% of the screen, the size reduceImg produced.
                            canvas.drawARGB(200, 0, 0, 0);

                            mPartRectF.set((0.1f * mWidth), (0.1f * mHeight), (0.9f * mWidth), (0.9f * mHeight));

                            setTextSizeColor(mHeight / 20, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                            canvas.drawRect(mPartRectF, mTextStrokePaint);
                            canvas.drawRect(mPartRectF, mTextPaint);

                            canvas.drawBitmap(mImg, null, mPartRectF, null);

                            canvas.drawRect((mWidth * 0.1f), (mHeight * 0.1f), (mWidth * 0.9f), (mHeight * 0.9f), mProgressBackgroundPaint);

                        }
                        break;
                    }
                    case (STATE_BUY): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        setTextSizeColor(mHeight / 8, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.18), mTextStrokePaint);
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.18), mTextPaint);

                        setTextSizeColor(mHeight / 15, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("To play this kind of puzzle consider", mWidth / 2, (int) (mHeight * 0.35), mTextStrokePaint);
                        canvas.drawText("To play this kind of puzzle consider", mWidth / 2, (int) (mHeight * 0.35), mTextPaint);
                        canvas.drawText("the purchase of the full version of this game.", mWidth / 2, (int) (mHeight * 0.45), mTextStrokePaint);
                        canvas.drawText("the purchase of the full version of this game.", mWidth / 2, (int) (mHeight * 0.45), mTextPaint);
                        canvas.drawText("Buy PuzzleStar now?", mWidth / 2, (int) (mHeight * 0.6), mTextStrokePaint);
                        canvas.drawText("Buy PuzzleStar now?", mWidth / 2, (int) (mHeight * 0.6), mTextPaint);

                        drawMenuItems(canvas, mHeight / 15);

                        break;
                    }

                    case (STATE_END): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        setTextSizeColor(mHeight / 8, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.18), mTextStrokePaint);
                        canvas.drawText("PUZZLE STAR", mWidth / 2, (int) (mHeight * 0.18), mTextPaint);
                        setTextSizeColor(mHeight / 15, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("Consider the purchase", mWidth / 2, (int) (mHeight * 0.45), mTextStrokePaint);
                        canvas.drawText("Consider the purchase", mWidth / 2, (int) (mHeight * 0.45), mTextPaint);
                        canvas.drawText("of the full version of this game.", mWidth / 2, (int) (mHeight * 0.55), mTextStrokePaint);
                        canvas.drawText("of the full version of this game.", mWidth / 2, (int) (mHeight * 0.55), mTextPaint);

                        setTextSizeColor(mHeight / 12, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("THANKS!", mWidth / 2, (int) (mHeight * 0.8), mTextStrokePaint);
                        canvas.drawText("THANKS!", mWidth / 2, (int) (mHeight * 0.8), mTextPaint);

                        break;
                    }

                    case (STATE_BEST_SCORES): {
                        canvas.drawPaint(mMenuBackgroundPaint);

                        drawBestScores(canvas, mHeight / 22);

                        break;
                    }
                    case (STATE_ABOUT): {
                        canvas.drawPaint(mMenuBackgroundPaint);
                        // Fallbacks in case the package lookup fails.
                        String packageName = "";
                        String versionName = "0";

                        PackageManager manager = mContext.getPackageManager();

                        try {
                            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                            packageName = info.packageName;
                            versionName = info.versionName;
                        } catch (NameNotFoundException e) {

                        }

                        if (mAboutImage != null) {
                            // Keeps the about image's aspect at 40% of the screen width. A 200x150
                            // image on an 800 px screen becomes 320x240.
                            int phImgH = ((int) (mWidth * 0.4) * mAboutImage.getHeight()) / mAboutImage.getWidth();
                            canvas.drawBitmap(mAboutImage, null, new Rect((int)(mWidth * 0.05), (int)(mHeight * 0.3 - phImgH / 2), (int)(mWidth * 0.45), (int)(mHeight * 0.3 + phImgH / 2)), mBitmapPaint);
                        }

                        setTextSizeColor(mHeight / 20, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("'PUZZLE STAR' version " + versionName, (int) (mWidth * 0.75), (int) (mHeight * 0.2), mTextStrokePaint);
                        canvas.drawText("'PUZZLE STAR' version " + versionName, (int) (mWidth * 0.75), (int) (mHeight * 0.2), mTextPaint);
                        setTextSizeColor(mHeight / 30, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText(packageName, (int) (mWidth * 0.75), (int) (mHeight * 0.3), mTextStrokePaint);
                        canvas.drawText(packageName, (int) (mWidth * 0.75), (int) (mHeight * 0.3), mTextPaint);

                        setTextSizeColor(mHeight / 20, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("Take a photo or select a picture from the gallery", (int) (mWidth * 0.5), (int) (mHeight * 0.6), mTextStrokePaint);
                        canvas.drawText("Take a photo or select a picture from the gallery", (int) (mWidth * 0.5), (int) (mHeight * 0.6), mTextPaint);
                        canvas.drawText("and build the puzzle. ", (int) (mWidth * 0.5), (int) (mHeight * 0.68), mTextStrokePaint);
                        canvas.drawText("and build the puzzle. ", (int) (mWidth * 0.5), (int) (mHeight * 0.68), mTextPaint);
                        setTextSizeColor(mHeight / 30, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("Send suggestions or report problems to: support@puzzle.example", (int) (mWidth * 0.5), (int) (mHeight * 0.8), mTextStrokePaint);
                        canvas.drawText("Send suggestions or report problems to: support@puzzle.example", (int) (mWidth * 0.5), (int) (mHeight * 0.8), mTextPaint);
                        setTextSizeColor(mHeight / 20, Align.CENTER, TEXT_COLOR_MAIN, STROKE_COLOR_MAIN);
                        canvas.drawText("::: Sample Software - 2015 :::", (int) (mWidth * 0.5), (int) (mHeight * 0.9), mTextStrokePaint);
                        canvas.drawText("::: Sample Software - 2015 :::", (int) (mWidth * 0.5), (int) (mHeight * 0.9), mTextPaint);

                        break;
                    }

                }
            }
        }

        /**
         * Handles keys only when no transition is pending. BACK with no repeat goes back one
         * level: from menus toward the main menu, from the main menu to quit, and from a running
         * game to the pause menu unless the solution is showing. MENU toggles the solution while
         * running. It returns true when the key was consumed.
         */
        boolean doKeyDown(int pKeyCode, KeyEvent pMsg) {
            if (mState == mRunningState) {
                switch (mState) {
                    case STATE_MAIN_MENU:
                    case STATE_INTRO:
                    if ((pKeyCode == KeyEvent.KEYCODE_BACK)
                            && (pMsg.getRepeatCount() == 0)) {
                        mState = STATE_QUIT;
                        return true;
                    }
                    break;
                    case STATE_PAUSE_MENU:
                    if ((pKeyCode == KeyEvent.KEYCODE_BACK)
                            && (pMsg.getRepeatCount() == 0)) {
                        mState = STATE_RUNNING;
                        return true;
                    }
                    break;
                    case STATE_GAME_MENU:
                    case STATE_PRERUNNING:
                    case STATE_PRERUNNING_COMPUTING:
                    case STATE_BEST_SCORES:
                    case STATE_WIN:
                    case STATE_ABOUT:
                    if ((pKeyCode == KeyEvent.KEYCODE_BACK)
                            && (pMsg.getRepeatCount() == 0)) {
                        mState = STATE_MAIN_MENU;
                        return true;
                    }
                    break;

                    case STATE_RUNNING:
                    // The lock keeps the solution flag and the state from changing in the middle
                    // of a frame.
                    synchronized (mSurfaceHolder) {
                        if (pKeyCode == KeyEvent.KEYCODE_MENU) {
                            mShowSolution = !mShowSolution;
                            return true;
                        } else if ((pKeyCode == KeyEvent.KEYCODE_BACK)
                                && (pMsg.getRepeatCount() == 0)) {
                            if (mShowSolution) {
                                mShowSolution = !mShowSolution;
                            } else {
                                mState = STATE_PAUSE_MENU;
                            }
                            return true;
                        }
                    }
                    break;
                    default:
                    if ((pKeyCode == KeyEvent.KEYCODE_BACK)
                            && (pMsg.getRepeatCount() == 0)) {
                        mState = STATE_QUIT;
                        return true;
                    }
                    break;
                }
                return false;
            } else {
                return false;
            }
        }

        /**
         * x and y are relative to the piece's bitmap origin. A touch hits the piece only on a
         * pixel with non-zero alpha. Touches on its transparent margin or inside a socket fall
         * through to the piece below or to the background.
         */
        private boolean checkPointInsidePart(Part p, int x, int y) {
            int px = (int)(x / mScaleFactor);
            int py = (int)(y / mScaleFactor);

            //inside when the pixel is not transparent
            return ((px < 0 || py < 0 || px >= p.img.getWidth() || py >= p.img.getHeight()) ? false : Color.alpha(p.img.getPixel(px, py)) != 0);
        }

        /**
         * Finds the n-th moving piece, scanning line by line, and reports it with i as the line
         * and j as the column. Callers count n up from 0 until it returns false, which visits each
         * moving piece once.
         */
        private boolean findPartMovingN(int n, MatrixItem e) {
            for (int m = 0; m < mNLines; m++) {
                for (int nn = 0; nn < mNColumns; nn++) {
                    if (mParts[nn][m].mMoving) {
                        if (n-- <= 0) {
                            e.i = m;
                            e.j = nn;
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Shifts every held piece by the same amount, keeping the group's shape.
         */
        private void setMovingPartsPos(int x, int y) {
            for (int m = 0; m < mNLines; m++) {
                for (int n = 0; n < mNColumns; n++) {
                    if (mParts[n][m].mMoving) {
                        mParts[n][m].x += x;
                        mParts[n][m].y += y;
                    }
                }
            }
        }

        /**
         * Stores where each held piece would land (xp, yp) without moving it, so
         * checkOverlappingPart can test the move first.
         */
        private void setProximityPartsPos(int x, int y) {
            for (int m = 0; m < mNLines; m++) {
                for (int n = 0; n < mNColumns; n++) {
                    if (mParts[n][m].mMoving) {
                        mParts[n][m].xp = mParts[n][m].x + x;
                        mParts[n][m].yp = mParts[n][m].y + y;
                    }
                }
            }
        }

        /**
         * Returns false if any held piece's planned spot equals exactly the current position of
         * another piece. Snapped pieces sit on exact piece-size steps from each other, so an exact
         * match means two pieces would stack.
         */
        private boolean checkOverlappingPart() {
            int n = 0;
            MatrixItem movingItem = new MatrixItem(0,0);

            while (findPartMovingN(n++, movingItem)) {
                for (int m = 0; m < mNLines; m++) {
                    for (int nn = 0; nn < mNColumns; nn++) {

                        if ((m != movingItem.i || nn != movingItem.j) && (mParts[nn][m].x == mParts[movingItem.j][movingItem.i].xp) && (mParts[nn][m].y == mParts[movingItem.j][movingItem.i].yp)) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }

        /**
         * Puts every held piece at the given point minus its grab offset. This undoes any snap
         * offset and keeps the group's shape, because all offsets were taken from the same touch
         * point.
         */
        private void restoreMovingPartsPos(int x, int y) {
            for (int m = 0; m < mNLines; m++) {
                for (int n = 0; n < mNColumns; n++) {
                    if (mParts[n][m].mMoving) {
                        mParts[n][m].x = x - mParts[n][m].xr;
                        mParts[n][m].y = y - mParts[n][m].yr;
                    }
                }
            }
        }

        /**
         * Tries to snap the held group to a resting piece. It waits until the finger is more than
         * a margin away from the touch-down point, so a tap never snaps. A held piece snaps to a
         * resting piece when facing sides are complementary and their distance along the joint is
         * within 0.7 to 1.3 piece sizes, with less than 0.3 offset across it. With 80 px pieces, a
         * resting piece 85 px below and 10 px aside pulls the held one to exactly 80 px above it.
         * Sides are compared by value only, so checkWinState decides whether the picture is right.
         */
        private void checkProximity(int x, int y) {
            boolean proximity = false;

            if ((Math.abs(mcxpos - x) > (int) (mExtraPartPercent * mPartSizeXs)) || (Math.abs(mcypos - y) > (int) (mExtraPartPercent * mPartSizeYs))) {
                int px1 = (int) ((1.0f + mExtraPartPercent) * mPartSizeXs);
                int py1 = (int) ((1.0f + mExtraPartPercent) * mPartSizeYs);
                int px0 = (int) ((1.0f - mExtraPartPercent) * mPartSizeXs);
                int py0 = (int) ((1.0f - mExtraPartPercent) * mPartSizeYs);

                int pxm = (int) (mExtraPartPercent * mPartSizeXs);
                int pym = (int) (mExtraPartPercent * mPartSizeYs);

                int n = 0;
                MatrixItem movingItem = new MatrixItem(0,0);

                while (findPartMovingN(n++, movingItem) && !proximity) {
                    int m = movingItem.i;
                    int nn = movingItem.j;

                    for (int mm = 0; mm < mNLines; mm++) {
                        for (int nn2 = 0; nn2 < mNColumns; nn2++) {
                            if (!mParts[nn2][mm].mMoving) {

                                int dx = mParts[nn2][mm].x - mParts[nn][m].x;
                                int dy = mParts[nn2][mm].y - mParts[nn][m].y;

                                // Bottom of a held piece to top of a resting piece. A straight
                                // side (0) never snaps. The whole group is offset so the held
                                // piece ends exactly one piece height above the resting one, but
                                // only if no piece would stack.
                                if (mParts[nn][m].side3 != 0 && mParts[nn][m].side3 == -mParts[nn2][mm].side1 && (Math.abs(dx) < pxm) && (dy < py1) && (dy > py0)) {
                                    setProximityPartsPos(mParts[nn2][mm].x - mParts[nn][m].x, (mParts[nn2][mm].y - mPartSizeYs) - mParts[nn][m].y);
                                    proximity = checkOverlappingPart();
                                    if (proximity) setMovingPartsPos(mParts[nn2][mm].x - mParts[nn][m].x, (mParts[nn2][mm].y - mPartSizeYs) - mParts[nn][m].y);

                                } else if (mParts[nn][m].side1 != 0 && mParts[nn][m].side1 == -mParts[nn2][mm].side3 && (Math.abs(dx) < pxm) && (-dy < py1) && (-dy > py0)) {
                                    // Top of a held piece to bottom of a resting piece: the group
                                    // is moved to one piece height below it.
                                    setProximityPartsPos(mParts[nn2][mm].x - mParts[nn][m].x, (mParts[nn2][mm].y + mPartSizeYs) - mParts[nn][m].y);
                                    proximity = checkOverlappingPart();
                                    if (proximity) setMovingPartsPos(mParts[nn2][mm].x - mParts[nn][m].x, (mParts[nn2][mm].y + mPartSizeYs) - mParts[nn][m].y);

                                } else if (mParts[nn][m].side2 != 0 && mParts[nn][m].side2 == -mParts[nn2][mm].side4 && (Math.abs(dy) < pym) && (dx < px1) && (dx > px0)) {
                                    // Right of a held piece to left of a resting piece: the group
                                    // is moved to one piece width to its left.
                                    setProximityPartsPos((mParts[nn2][mm].x - mPartSizeXs) - mParts[nn][m].x, mParts[nn2][mm].y - mParts[nn][m].y);
                                    proximity = checkOverlappingPart();
                                    if (proximity) setMovingPartsPos((mParts[nn2][mm].x - mPartSizeXs) - mParts[nn][m].x, mParts[nn2][mm].y - mParts[nn][m].y);

                                } else if (mParts[nn][m].side4 != 0 && mParts[nn][m].side4 == -mParts[nn2][mm].side2 && (Math.abs(dy) < pym) && (-dx < px1) && (-dx > px0)) {
                                    // Left of a held piece to right of a resting piece: the group
                                    // is moved to one piece width to its right.
                                    setProximityPartsPos((mParts[nn2][mm].x + mPartSizeXs) - mParts[nn][m].x, mParts[nn2][mm].y - mParts[nn][m].y);
                                    proximity = checkOverlappingPart();
                                    if (proximity) setMovingPartsPos((mParts[nn2][mm].x + mPartSizeXs) - mParts[nn][m].x, mParts[nn2][mm].y - mParts[nn][m].y);

                                }
                            }
                        }
                    }
                }

                // Without a snap, the group goes back under the finger, which also undoes any
                // earlier snap from this drag.
                mProximityFound = proximity;

                if (!mProximityFound)
                    restoreMovingPartsPos(x, y);
            }
        }

        //pan the board and the static pieces
        private void moveBackground(int x, int y) {
            synchronized (mSurfaceHolder) {
                if (xToScale(0) < mBoardX + x - mx - mBoardExtraBorder) {
                    x = xToScale(0) - mBoardX + mx + mBoardExtraBorder;
                    mAutoPanIncX = 0;
                }

                if (xToScale(mWidth) > mBoardX + x - mx + mBoardWidth + mBoardExtraBorder) {
                    x = xToScale(mWidth) - mBoardX + mx - mBoardWidth - mBoardExtraBorder;
                    mAutoPanIncX = 0;
                }

                if (yToScale(0) < mBoardY + y - my - mBoardExtraBorder) {
                    y = yToScale(0) - mBoardY + my + mBoardExtraBorder;
                    mAutoPanIncY = 0;
                }

                if (yToScale(mHeight) > mBoardY + y - my + mBoardHeight + mBoardExtraBorder) {
                    y = yToScale(mHeight) - mBoardY + my - mBoardHeight - mBoardExtraBorder;
                    mAutoPanIncY = 0;
                }

                mBoardX += x - mx;
                mBoardY += y - my;

                // Only resting pieces move with the board. Held pieces stay under the finger.
                for (int m = 0; m < mNLines; m++) {
                    for (int n = 0; n < mNColumns; n++) {
                        if (!mParts[n][m].mMoving) {
                            mParts[n][m].x += x - mx;
                            mParts[n][m].y += y - my;
                        }
                    }
                }
            }
        }

        //touch moved: drag pieces or pan the board
        public boolean doTouchMove(int x, int y) {

            if (mState != STATE_WIN && (mState == STATE_RUNNING)) {
                synchronized (mSurfaceHolder) {
                    int x1 = xToScale(x);
                    int y1 = yToScale(y);

                    if (mBackgroundMoving) {
                        // Records the time of the last pan step. doTouchUp only starts a fling if
                        // that step was recent.
                        mMoveIntervalTime = System.currentTimeMillis();

                        moveBackground(x1, y1);

                    }

                    if (mPartsMoving) {

                        // Inside the band away from the edges, edge scrolling stops.
                        if ((x1 >= xToScale(mAutoMoveMargin)) && (x1 <= xToScale(mWidth - mAutoMoveMargin)) && (y1 >= yToScale(mAutoMoveMargin)) && (y1 <= yToScale(mHeight - mAutoMoveMargin))) {
                            mAutoMove = false;
                        } else {
                            if (!mAutoMove) {
                                mAutoMoveIncX = x1 - mx;
                                mAutoMoveIncY = y1 - my;

                                // Motion along one axis only: scrolling starts only if the finger
                                // is heading toward the edge on that axis, at full speed along it.
                                if ((mAutoMoveIncX == 0) && (mAutoMoveIncY != 0)) {
                                    if (((Math.signum(mAutoMoveIncY) == -1) && (y1 <= mAutoMoveMargin)) || ((Math.signum(mAutoMoveIncY) == 1) && (y1 >= mHeight - mAutoMoveMargin))) {
                                        mAutoMoveIncY = (int) (mAutoMoveSpeedFactor * mAutoMoveMargin * Math.signum(mAutoMoveIncY));
                                        mAutoMove = true;
                                    }
                                } else if ((mAutoMoveIncY == 0) && (mAutoMoveIncX != 0)) {
                                    if (((Math.signum(mAutoMoveIncX) == -1) && (x1 <= mAutoMoveMargin)) || ((Math.signum(mAutoMoveIncX) == 1) && (x1 >= mWidth - mAutoMoveMargin))) {
                                        mAutoMoveIncX = (int) (mAutoMoveSpeedFactor * mAutoMoveMargin * Math.signum(mAutoMoveIncX));
                                        mAutoMove = true;
                                    }
                                } else if (((mAutoMoveIncY != 0) && (mAutoMoveIncX != 0)) && (
                                        ((Math.signum(mAutoMoveIncY) == -1) && (y1 <= mAutoMoveMargin) && (x1 >= mAutoMoveMargin) && (x1 <= mWidth - mAutoMoveMargin)) ||
                                                ((Math.signum(mAutoMoveIncY) == 1) && (y1 >= mHeight - mAutoMoveMargin) && (x1 >= mAutoMoveMargin) && (x1 <= mWidth - mAutoMoveMargin)) ||
                                                ((Math.signum(mAutoMoveIncX) == -1) && (x1 <= mAutoMoveMargin) && (y1 >= mAutoMoveMargin) && (y1 <= mHeight - mAutoMoveMargin)) ||
                                                ((Math.signum(mAutoMoveIncX) == 1) && (x1 >= mWidth - mAutoMoveMargin) && (y1 >= mAutoMoveMargin) && (y1 <= mHeight - mAutoMoveMargin)))) {
                                    // Diagonal motion toward an edge: the direction is normalised
                                    // to the same speed. A (3, 4) step becomes (288, 384) px/s
                                    // with a 48 px margin.
                                    mAutoMove = true;
                                    double d = Math.sqrt(mAutoMoveIncX * mAutoMoveIncX + mAutoMoveIncY * mAutoMoveIncY);

                                    mAutoMoveIncX = (int) (mAutoMoveSpeedFactor * mAutoMoveMargin * mAutoMoveIncX / d);
                                    mAutoMoveIncY = (int) (mAutoMoveSpeedFactor * mAutoMoveMargin * mAutoMoveIncY / d);
                                }
                            } else {
                                // A move of more than 4 px back against the scroll direction on
                                // either axis cancels edge scrolling.
                                if (((Math.abs(x1 - mx) > 4) && (Math.signum(x1 - mx) == -Math.signum(mAutoMoveIncX))) || ((Math.abs(y1 - my) > 4) && (Math.signum(y1 - my) == -Math.signum(mAutoMoveIncY)))) {
                                    mAutoMove = false;
                                }
                            }
                        }

                        restoreMovingPartsPos(x1, y1);
                        checkProximity(x1, y1);
                    }

                    // The new point becomes the reference for the next move's delta.
                    mx = x1;
                    my = y1;
                }
            }
            return true;
        }

        /**
         * True if any held piece lies less than one piece size from (x, y) on both axes. The test
         * is strict, so a piece exactly one piece size away does not collide.
         */
        private boolean checkCollisionM(int x, int y) {
            for (int m = 0; m < mNLines; m++) {
                for (int n = 0; n < mNColumns; n++) {
                    if (mParts[n][m].mMoving) {
                        if ((Math.abs(mParts[n][m].x - x) < mPartSizeXs) && (Math.abs(mParts[n][m].y - y) < mPartSizeYs))
                            return true;
                    }
                }
            }
            return false;
        }

        /**
         * True when any resting piece overlaps any held piece. Pieces that snapped exactly
         * alongside do not count, because of the strict test above.
         */
        private boolean checkCollision() {
            for (int m = 0; m < mNLines; m++) {
                for (int n = 0; n < mNColumns; n++) {
                    if (!mParts[n][m].mMoving) {
                        if (checkCollisionM(mParts[n][m].x, mParts[n][m].y)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Every held piece's real area, inside its bitmap margin, must lie within the board. With
         * 80 px pieces, a piece's x must be at least boardX - 24 and at most boardX + boardWidth -
         * 24 - 80.
         */
        private boolean moveOutOfLimitsAllowed() {
            for (int m = 0; m < mNLines; m++)
                for (int n = 0; n < mNColumns; n++)
                    if (mParts[n][m].mMoving)
                        if (((mParts[n][m].x+mPartSizeXs*mExtraPartPercent)<mBoardX)
                                || ((mParts[n][m].y+mPartSizeYs*mExtraPartPercent)<mBoardY)
                                || (mParts[n][m].x>((mBoardX+mBoardWidth)-(int)(mPartSizeXs*mExtraPartPercent)-mPartSizeXs))
                                || (mParts[n][m].y>((mBoardY+mBoardHeight)-(int)(mPartSizeYs*mExtraPartPercent)-mPartSizeYs)))
                        return false;

            return true;
        }

        /**
         * A piece may turn only when no other piece sits exactly one piece step away on any side,
         * so pieces already joined are never turned.
         */
        private boolean rotationAllowed(int mi, int mj) {
            for (int m = 0; m < mNLines; m++)
                for (int n = 0; n < mNColumns; n++)
                    if (((mParts[n][m].x == mParts[mj][mi].x-mPartSizeXs) && (mParts[n][m].y == mParts[mj][mi].y))
                            || ((mParts[n][m].x == mParts[mj][mi].x+mPartSizeXs) && (mParts[n][m].y == mParts[mj][mi].y))
                            || ((mParts[n][m].y == mParts[mj][mi].y-mPartSizeYs) && (mParts[n][m].x == mParts[mj][mi].x))
                            || ((mParts[n][m].y == mParts[mj][mi].y+mPartSizeYs) && (mParts[n][m].x == mParts[mj][mi].x)))
                        return false;

            return true;
        }

        /**
         * Hit test for the best-score cells, each a fifth of the screen in both directions. When
         * the cell's image can still be opened, it stores that image and the size menu as the next
         * state and returns the slot. Otherwise it returns -1.
         */
        private int checkBestScoreClick(int x, int y) {
            for (int i = 0; i < 8; i++) {
                if (((x >= mBestScores[i].x - (int) (mWidth * 0.1)) && (x <= mBestScores[i].x + (int) (mWidth * 0.1)) && (y >= mBestScores[i].y - (int) (mHeight * 0.1)) && (y <= mBestScores[i].y + (int) (mHeight * 0.1)))) {


                    String uriStr = getBestScoreUriStr(i);

                    if (checkBitmapExistence(Uri.parse(uriStr))) {
                        SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(KEY_URI, uriStr);
                        editor.putInt(KEY_NEXT_STATE, STATE_GAME_MENU);
                        //Commit the edits!
                        editor.commit();
                    } else {
                        return -1;
                    }

                    return i;
                }
            }

            return -1;
        }

        //touch released
        public boolean doTouchUp(int x, int y) {
            int menuItemPressed = -1;

            if (mState == mRunningState) {
                switch (mState) {
                    case STATE_INTRO:
                    mState = STATE_MAIN_MENU;
                    break;
                    case STATE_MAIN_MENU:
                    menuItemPressed = checkMenuItemPressed(x, y);

                    switch (menuItemPressed) {
                        case MENU_PHOTO:
                            mState = STATE_PHOTO;
                            break;
                        case MENU_GALLERY:
                            mState = STATE_GALLERY;
                            break;
                        case MENU_SOUND:
                            // Toggles without a state change, persisting the setting and
                            // relabelling the button at once.
                            mMenuItem[MENU_SOUND].mPressed = false;
                            mSoundOn = !mSoundOn;
                            saveSoundOnSetting();
                            mMenuItem[MENU_SOUND].mText = "SOUND " + (mSoundOn ? "ON" : "OFF");
                            break;
                        case MENU_BESTSCORES:
                            mState = STATE_BEST_SCORES;
                            break;
                        case MENU_ABOUT:
                            mState = STATE_ABOUT;
                            break;
                        case MENU_QUIT:
                            // In the free version QUIT shows the closing screen, and the next tap
                            // there quits.
                            if (mFree) {
                                mState = STATE_END;
                            } else {
                                mState = STATE_QUIT;
                            }
                            break;
                    }

                    break;
                    case STATE_BEST_SCORES: {
                    if (checkBestScoreClick(x, y) >= 0) {
                        mState = STATE_PLAY_BEST_SCORE;
                    }
                    break;
                }

                    case STATE_GAME_MENU:
                    menuItemPressed = checkMenuItemPressed(x, y);

                    switch (menuItemPressed) {
                        // Each size sets a square grid and shows its current record on the
                        // preparing screen. In the free version only 16 and 36 start a puzzle.
                        // Larger sizes lead to the purchase question.
                        case MENU_PUZZLE16:
                            mNLines = 4;
                            mNColumns = 4;
                            mCurrentBestScore = getBestScore(0);
                            mState = STATE_PRERUNNING;
                            break;
                        case MENU_PUZZLE36:
                            mNLines = 6;
                            mNColumns = 6;
                            mCurrentBestScore = getBestScore(1);
                            mState = STATE_PRERUNNING;
                            break;
                        case MENU_PUZZLE64:
                            if (mFree) {
                                mState = STATE_BUY;
                            } else {
                                mNLines = 8;
                                mNColumns = 8;
                                mCurrentBestScore = getBestScore(2);
                                mState = STATE_PRERUNNING;
                            }
                            break;
                        case MENU_PUZZLE100:
                            if (mFree) {
                                mState = STATE_BUY;
                            } else {
                                mNLines = 10;
                                mNColumns = 10;
                                mCurrentBestScore = getBestScore(3);
                                mState = STATE_PRERUNNING;
                            }
                            break;
                        case MENU_PUZZLE144:
                            if (mFree) {
                                mState = STATE_BUY;
                            } else {
                                mNLines = 12;
                                mNColumns = 12;
                                mCurrentBestScore = getBestScore(4);
                                mState = STATE_PRERUNNING;
                            }
                            break;
                        case MENU_PUZZLE196:
                            if (mFree) {
                                mState = STATE_BUY;
                            } else {
                                mNLines = 14;
                                mNColumns = 14;
                                mCurrentBestScore = getBestScore(5);
                                mState = STATE_PRERUNNING;
                            }
                            break;
                        case MENU_PUZZLE256:
                            if (mFree) {
                                mState = STATE_BUY;
                            } else {
                                mNLines = 16;
                                mNColumns = 16;
                                mCurrentBestScore = getBestScore(6);
                                mState = STATE_PRERUNNING;
                            }
                            break;
                        case MENU_PUZZLE400:
                            if (mFree) {
                                mState = STATE_BUY;
                            } else {
                                mNLines = 20;
                                mNColumns = 20;
                                mCurrentBestScore = getBestScore(7);
                                mState = STATE_PRERUNNING;
                            }
                            break;
                    }

                    break;
                    case STATE_RUNNING: {

                    synchronized (mSurfaceHolder) {

                        // Any release closes the solution overlay before the release is handled.
                        if (mShowSolution) {
                            mShowSolution = false;
                        }
                        int zoomTouched = checkZoomTouched(x, y);
                        // A zoom step applies only if the same button is under the finger at press
                        // and at release. It zooms about the screen centre and cancels any drag,
                        // so the checks below do nothing.
                        if (zoomTouched == mZoomDown && zoomTouched!=0) {
                            applyZoom(mZoomDown*mZoomInc, mWidth/2, mHeight/2);
                            mAutoPan				= false;
                            mBackgroundMoving       = false;
                            mAutoMove               = false;
                            mPartsMoving            = false;
                        }

                        // Releasing held pieces ends dragging and edge scrolling in both branches
                        // below.
                        if (mPartsMoving) {

                            mAutoPan                = false;
                            mAutoMove               = false;
                            mPartsMoving            = false;

                            //short click rotates the piece
                            if ((System.currentTimeMillis() - mTouchIntervalTime) < mRotatingClickTime) {

                                // A tap that left the group overlapping or off the board puts it
                                // back where it was, shifted by any pan since touch-down (mBoardX
                                // - mDownBoardX). Otherwise a lone piece starts its rotation
                                // animation.
                                if (checkCollision() || !moveOutOfLimitsAllowed()) {
                                    restoreMovingPartsPos(mBoardX - mDownBoardX + mcxpos, mBoardY - mDownBoardY + mcypos);
                                } else {
                                    if (rotationAllowed(mi, mj)) {
                                        mri = mi;
                                        mrj = mj;
                                        mRotatingAng = 0;
                                        mPartRotating = true;
                                    }
                                }

                                for (int m = 0; m < mNLines; m++)
                                    for (int n = 0; n < mNColumns; n++)
                                        mParts[n][m].mMoving = false;

                            } else {
                                // A drop: overlapping or off-board groups return to their start in
                                // the same way, with the matching sound. A clean drop may complete
                                // the picture, so the win test runs.
                                mAutoPanIncX = 0;
                                mAutoPanIncY = 0;

                                if (checkCollision() || !moveOutOfLimitsAllowed()) {
                                    restoreMovingPartsPos(mBoardX - mDownBoardX + mcxpos, mBoardY - mDownBoardY + mcypos);
                                    if (mSoundOn) playSound(SOUND_DROPBAD);
                                } else {
                                    if (mSoundOn) playSound(SOUND_DROPOK);
                                }

                                for (int m = 0; m < mNLines; m++)
                                    for (int n = 0; n < mNColumns; n++)
                                        mParts[n][m].mMoving = false;

                                checkWinState();
                            }
                        } else if (mBackgroundMoving && ((System.currentTimeMillis() - mMoveIntervalTime) < mRotatingClickTime) && ((System.currentTimeMillis() - mTouchIntervalTime) < mRotatingClickTime) && ((Math.sqrt(((xToScale(x) - mcxpos) * (xToScale(x) - mcxpos)) + ((yToScale(y) - mcypos) * (yToScale(y) - mcypos))) > mAutoBackgroundPanMargin))) {
                            //fling: keep panning with decreasing speed
                            long dt = (System.currentTimeMillis() - mTouchIntervalTime);

                            // Fling speed in board pixels per second from the whole gesture, then
                            // halved and multiplied by the zoom. A 300 px swipe in 150 ms gives
                            // 2000, then 1000 px/s at zoom 1.
                            mAutoPanIncX = (int) (1000.0f * (xToScale(x) - mcxpos) / dt);
                            mAutoPanIncY = (int) (1000.0f * (yToScale(y) - mcypos) / dt);

                            mAutoPanIncX /= 2;
                            mAutoPanIncY /= 2;

                            mAutoPanIncX *= mZoomFactor;
                            mAutoPanIncY *= mZoomFactor;

                            // The fling starts from the release point in screen coordinates, which
                            // updateAutoPan advances each frame.
                            mupxpos = x;
                            mupypos = y;
                            mAutoPan = (mAutoPanIncX != 0) || (mAutoPanIncY != 0);
                        }
                    }

                    break;
                }
                    case STATE_PAUSE_MENU:
                    menuItemPressed = checkMenuItemPressed(x, y);
                    switch (menuItemPressed) {
                        case MENU_RESUME:
                            mState = STATE_RUNNING;
                            break;
                        case MENU_QUITPUZZLE:
                            mState = STATE_MAIN_MENU;
                            break;
                        case MENU_RESTART:
                            mState = STATE_RESTART;
                            break;
                        case MENU_SOUND:
                            mMenuItem[MENU_SOUND].mPressed = false;
                            mSoundOn = !mSoundOn;
                            saveSoundOnSetting();
                            mMenuItem[MENU_SOUND].mText = "SOUND " + (mSoundOn ? "ON" : "OFF");
                            break;
                    }
                    break;
                    case STATE_ABOUT:
                    case STATE_WIN:
                    mState = STATE_MAIN_MENU;

                    break;
                    case STATE_RESUME_MENU:
                    menuItemPressed = checkMenuItemPressed(x, y);
                    switch (menuItemPressed) {
                        case MENU_YES:
                            // YES rebuilds the saved puzzle. With mResuming set, the preparing
                            // states read sides, board and positions from preferences.
                            mResuming = true;
                            mState = STATE_PRERUNNING;
                            break;
                        case MENU_NO:
                            mState = STATE_MAIN_MENU;
                            break;
                    }
                    break;
                    case STATE_BUY:
                    menuItemPressed = checkMenuItemPressed(x, y);
                    switch (menuItemPressed) {
                        // Opens the store page for this package through one of two store URIs,
                        // chosen by mGoogle. The app then quits whether or not the page opened.
                        case MENU_YES:
                            try {
                                if (mGoogle) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenrotor.puzzlestar"));
                                    mContext.startActivity(browserIntent);
                                } else {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.fenrotor.puzzlestar"));
                                    mContext.startActivity(browserIntent);
                                }
                            } catch (Exception e) {
                                Toast.makeText(mContext, "ERROR : Unable to open MARKET.", Toast.LENGTH_LONG).show();
                            }

                            mState = STATE_QUIT;
                            break;
                        case MENU_NO:
                            mState = STATE_GAME_MENU;
                            break;
                    }

                    break;
                    case STATE_END:
                    mState = STATE_QUIT;

                    break;
                }
            }

            return true;
        }

        private void saveSoundOnSetting() {
            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("SOUND", mSoundOn);

            //Commit the edits!
            editor.commit();
        }

        /**
         * Clears every pressed flag, then marks and returns the first visible item under the
         * point, or -1. Image buttons accept only the middle two thirds of their bitmap, which
         * excludes most of the transparent margin. Rounded buttons accept their full drawn
         * rectangle, two fifths of the width by a sixth of the height.
         */
        private int checkMenuItemPressed(int x, int y) {
            for (int i = 0; i < MENU_ITEMS; i++)
                mMenuItem[i].mPressed = false;

            for (int i = 0; i < MENU_ITEMS; i++) {

                if (mMenuItem[i].mShow) {

                    if (mMenuItem[i].mShowImage) {
                        if ((x >= (int) ((mMenuItem[i].mXPercent * mWidth) - (mMenuItemBackground.getWidth() / 3))) && (x <= (int) ((mMenuItem[i].mXPercent * mWidth) + (mMenuItemBackground.getWidth() / 3))) && (y >= (int) ((mMenuItem[i].mYPercent * mHeight) - (mMenuItemBackground.getHeight() / 3))) && (y <= (int) ((mMenuItem[i].mYPercent * mHeight) + (mMenuItemBackground.getHeight() / 3)))) {
                            mMenuItem[i].mPressed = true;
                            return i;
                        }
                    } else {
                        if ((x >= (int) (mMenuItem[i].mXPercent * mWidth) - (mWidth / 5)) && (x <= (int) (mMenuItem[i].mXPercent * mWidth) + (mWidth / 5)) && (y >= (int) (mMenuItem[i].mYPercent * mHeight) - (mHeight / 12)) && (y <= (int) (mMenuItem[i].mYPercent * mHeight) + (mHeight / 12))) {
                            mMenuItem[i].mPressed = true;
                            return i;
                        }
                    }
                }
            }

            return -1;
        }

        /**
         * Inverse of the canvas scale about the zoom point: it turns a screen x into a board x. At
         * zoom 2 with the pivot at 400, screen 600 maps to 500.
         */
        private int xToScale(int x) {
            return (int) (mZoomPointX - ((mZoomPointX - x) / mZoomFactor));
        }

        private int yToScale(int y) {
            return (int) (mZoomPointY - ((mZoomPointY - y) / mZoomFactor));
        }

        /**
         * Moves the zoom target by value, clamps it between the board-fitting floor and 4, and
         * sets the pivot. updateAutoZoom then animates toward the target.
         */
        private void applyZoom(float value, int px, int py) {
            mZoomFactorInc    += value;

            if (mZoomFactorInc > 4)
                mZoomFactorInc = 4;

            if (((mBoardExtraBorder * 2) + mBoardHeight) * mZoomFactorInc < mHeight){
                mZoomFactorInc = (float)mHeight / ((mBoardExtraBorder * 2) + mBoardHeight);
            }

            if (((mBoardExtraBorder * 2) + mBoardWidth) * mZoomFactorInc < mWidth){
                mZoomFactorInc = (float)mWidth / ((mBoardExtraBorder * 2) + mBoardWidth);
            }

            mZoomPointX       = px;
            mZoomPointY       = py;

        }

        /**
         * Hit areas around the two zoom icons at the right edge, split at 1.5/48 of the height
         * above the zoom-in icon. On 800x480, x from 700 counts. y from 290 to 385 is zoom out,
         * and from 385 up to 480 is zoom in. It returns 0 elsewhere.
         */
        private int checkZoomTouched(int x, int y) {
            if ((x >= (mWidth-mHeight/6) - (mHeight*2/48)) && (x <= mWidth) && (y >= (mHeight - mHeight*2/6) - (mHeight*3/48)) && (y <= (mHeight - mHeight/6) - ((mHeight)*1.5/48))) {
                //zoom out
                return -1;
            } else if ((x >= (mWidth-mHeight/6) - (mHeight*2/48)) && (x <= mWidth) && (y >= (mHeight - mHeight/6) - ((mHeight)*1.5/48)) && (y < mHeight)) {
                //zoom in
                return 1;
            }

            return 0;
        }

        //touch pressed
        public boolean doTouchDown(int x, int y) {

            if (mState == mRunningState) {
                switch (mState) {
                    case STATE_RUNNING: {

                    synchronized (mSurfaceHolder) {

                    if (!mPartRotating) {
                        mZoomDown   = checkZoomTouched(x, y);

                        // A zoom press cancels any gesture. The step itself happens on release.
                        if (mZoomDown != 0) {
                            mAutoPan				= false;
                            mBackgroundMoving       = false;
                            mAutoMove               = false;
                            mPartsMoving            = false;
                        }

                        if (mZoomDown == 0) {
                            int x1 = xToScale(x);
                            int y1 = yToScale(y);

                            mTouchIntervalTime  = System.currentTimeMillis();
                            mAutoPan			= false;
                            mAutoMove           = false;
                            mAutoPanIncX		= 0;
                            mAutoPanIncY		= 0;
                            mProximityFound = false;

                            // Only one check can be pending. The task clears the field when it
                            // runs, so the next touch can schedule another.
                            if (mLongTouchTask == null) {

                                //long touch without moving takes only the touched piece
                                mLongTouchTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs on the timer thread 600 ms after touch-down. If a
                                        // group is still held and the touched piece has moved less
                                        // than 30% of a piece size, every other piece is dropped
                                        // back where it was picked up. A press-and-hold thus pulls
                                        // a single piece out of its group.
                                        mLongTouchTask = null;

                                        synchronized (mSurfaceHolder) {
                                        if (mPartsMoving && (Math.abs(mParts[mj][mi].x - mParts[mj][mi].xm) < (0.3f * mPartSizeXs)) && (Math.abs(mParts[mj][mi].y - mParts[mj][mi].ym) < (0.3f * mPartSizeYs))) {
                                            for (int m = 0; m < mNLines; m++) {
                                                for (int n = 0; n < mNColumns; n++) {
                                                    if ((m != mi || n != mj) && mParts[n][m].mMoving) {
                                                        mParts[n][m].mMoving = false;
                                                        mParts[n][m].x = mParts[n][m].xm;
                                                        mParts[n][m].y = mParts[n][m].ym;
                                                    }
                                                }
                                            }
                                        }
                                        }
                                    }
                                };

                                mTimerLongTouch.schedule(mLongTouchTask, mLongTouchInMillis);
                            }

                            mPartsMoving = false;

                            mx = x1;
                            my = y1;
                            mcxpos = x1;
                            mcypos = y1;
                            // The board origin at touch-down, used later to put pieces back to
                            // their start even after the board has moved.
                            mDownBoardX = mBoardX;
                            mDownBoardY = mBoardY;

                            // Every piece with an opaque pixel under the finger starts its
                            // connected group moving. mi and mj keep the last one found, which the
                            // tap and long-touch logic use.
                            for (int m = 0; m < mNLines; m++) {
                                for (int n = 0; n < mNColumns; n++) {
                                    if (checkPointInsidePart(mParts[n][m], mx - mParts[n][m].x, my - mParts[n][m].y)) {
                                        mi = m;
                                        mj = n;
                                        findNeighbours(m, n, x1, y1);
                                        mPartsMoving = true;
                                        mBackgroundMoving = false;
                                    }
                                }
                            }

                            // The gesture pans the board only when it picked up no piece.
                            mBackgroundMoving = (!mPartsMoving);

                            if (mPartsMoving && mSoundOn)
                                playSound(SOUND_RAISE);
                        }
                    }
                    }
                    break;
                }
                    case STATE_MAIN_MENU:
                    case STATE_GAME_MENU:
                    case STATE_PAUSE_MENU:
                    case STATE_RESUME_MENU: {
                    // Menus highlight the item on press and play the click. The action waits for
                    // release.
                    int menuItemPressed = checkMenuItemPressed(x, y);
                    if (menuItemPressed != -1 && mSoundOn) {
                        playSound(SOUND_MENU);
                    }

                    break;
                }
                }
            }

            return true;
        }

        //mark the piece and all connected pieces as moving
        private void findNeighbours(int m, int n, int x, int y) {
            if (!mParts[n][m].mMoving) {
                mParts[n][m].xm = mParts[n][m].x;
                mParts[n][m].ym = mParts[n][m].y;
                mParts[n][m].xr = x - mParts[n][m].x;
                mParts[n][m].yr = y - mParts[n][m].y;
                mParts[n][m].mMoving = true;

                for (int mm = 0; mm < mNLines; mm++) {
                    for (int nn = 0; nn < mNColumns; nn++) {
                        if (((mParts[nn][mm].x == mParts[n][m].x - mPartSizeXs && mParts[nn][mm].y == mParts[n][m].y))
                                || (mParts[nn][mm].x == mParts[n][m].x + mPartSizeXs && mParts[nn][mm].y == mParts[n][m].y)
                                || (mParts[nn][mm].y == mParts[n][m].y - mPartSizeYs && mParts[nn][mm].x == mParts[n][m].x)
                                || (mParts[nn][mm].y == mParts[n][m].y + mPartSizeYs && mParts[nn][mm].x == mParts[n][m].x))
                        {
                            findNeighbours(mm, nn, x, y);
                        }
                    }
                }
            }
        }

        /**
         * Stops the loop, saves the intro as the next launch state and exits the whole process.
         */
        public void quit() {
            setRunning(false);
            mState = STATE_INTRO;
            saveAppState();

            try {
                join(100);
            } catch (InterruptedException e) {
            }

            PuzzleStarView.this.thread = null;
            System.exit(0);
        }

        /**
         * The picture is complete when every piece sits exactly one piece height below its upper
         * neighbour and one piece width right of its left neighbour. It is also complete with
         * every relation reversed, the whole picture turned 180 degrees. The solved picture is
         * then moved to the centre of the screen. The game switches to the win screen, stops the
         * score and resets the zoom target to 1 about the centre. The score is offered to the
         * best-score slot for this grid.
         */
        private void checkWinState() {
            if (mState == STATE_RUNNING) {

                //solved in normal orientation: top to bottom
                boolean w = true;

                // Top-to-bottom check, column by column.
                for (int m = 1; m < mNLines; m++)
                    for (int n = 0; n < mNColumns; n++) {
                        if ((mParts[n][m].x != mParts[n][m-1].x) || (mParts[n][m].y != mParts[n][m-1].y + mPartSizeYs))
                            w = false;
                    }

                if (w) {

                    //left to right
                    for (int m = 0; m < mNLines; m++)
                        for (int n = 1; n < mNColumns; n++) {
                            // Left-to-right check, run only when the vertical check passed.
                            if ((mParts[n][m].x != mParts[n - 1][m].x + mPartSizeXs) || (mParts[n][m].y != mParts[n - 1][m].y))
                                w = false;
                        }

                    if (w) {
                        // Moves the top-left piece's real corner, inside its margin, to where a
                        // picture of the grid's total size is centred. For 6 columns of 130 px on
                        // an 800 px screen, the picture starts at x = 20. Every piece moves by the
                        // same amount, so the picture stays whole.
                        int xpos =
                            mParts[0][0].x + (int) (mExtraPartPercent * mPartSizeXs);
                        int ypos =
                            mParts[0][0].y + (int) (mExtraPartPercent * mPartSizeYs);

                        xpos -= (mWidth - (mPartSizeXs * mNColumns)) / 2;
                        ypos -= (mHeight - (mPartSizeYs * mNLines)) / 2;

                        for (int m = 0; m < mNLines; m++)
                            for (int n = 0; n < mNColumns; n++) {
                                mParts[n][m].x -= xpos;
                                mParts[n][m].y -= ypos;
                            }
                    }
                } else {

                    //solved rotated 180 degrees: bottom to top
                    w = true;

                    // Reversed case: each line sits above the previous one, and each column lies
                    // left of the previous one.
                    for (int m = 1; m < mNLines; m++)
                        for (int n = 0; n < mNColumns; n++) {
                            if ((mParts[n][m].x != mParts[n][m-1].x) || (mParts[n][m].y != mParts[n][m-1].y - mPartSizeYs))
                                w = false;
                        }

                    //right to left
                    for (int m = 0; m < mNLines; m++)
                        for (int n = 1; n < mNColumns; n++) {
                            if ((mParts[n][m].x != mParts[n - 1][m].x - mPartSizeXs) || (mParts[n][m].y != mParts[n - 1][m].y))
                                w = false;
                        }

                    if (w) {
                        // When turned, the last column and line form the top-left corner, so that
                        // piece anchors the centring.
                        int xpos = mParts[mNColumns-1][mNLines-1].x + (int) (mExtraPartPercent * mPartSizeXs);
                        int ypos = mParts[mNColumns-1][mNLines-1].y + (int) (mExtraPartPercent * mPartSizeYs);

                        xpos -= (mWidth - (mPartSizeXs * mNColumns)) / 2;
                        ypos -= (mHeight - (mPartSizeYs * mNLines)) / 2;

                        for (int m = 0; m < mNLines; m++)
                            for (int n = 0; n < mNColumns; n++) {
                                mParts[n][m].x -= xpos;
                                mParts[n][m].y -= ypos;
                            }
                    }
                }
                if (w) {
                    mWinMessageXPos = mWidth/2;
                    mState = STATE_WIN;
                    // Cancelling the pending tick stops the count at the winning time.
                    mScoreTask.cancel();
                    mScoreTask = null;

                    mZoomFactorInc=1;
                    mZoomPointX      = mWidth / 2;
                    mZoomPointY      = mHeight / 2;

                    int pos = 0;

                    // Same line-count-to-slot mapping as restoreAppState. Any other count falls
                    // into slot 0.
                    switch (mNLines) {
                    case 4:
                        pos = 0;
                        break;
                    case 6:
                        pos = 1;
                        break;
                    case 8:
                        pos = 2;
                        break;
                    case 10:
                        pos = 3;
                        break;
                    case 12:
                        pos = 4;
                        break;
                    case 14:
                        pos = 5;
                        break;
                    case 16:
                        pos = 6;
                        break;
                    case 20:
                        pos = 7;
                        break;
                    }

                    saveBestScore(mUri.toString(), mScoreValue, pos);
                }
            }
        }

        /**
         * Returns 0 when no score is stored, which the screens show as N/A.
         */
        private long getBestScore(int pos) {

            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            return settings.getLong("SCORE_VALUE_" + pos, 0);
        }

        private String getBestScoreUriStr(int pos) {

            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            return settings.getString("SCORE_URI_" + pos, "");
        }

        /**
         * Lower times are better. A stored 0 means the slot is empty and any score wins. The
         * picture URI is saved with the score so the best-scores screen can show and replay it.
         */
        public void saveBestScore(String uriStr, long score, int pos) {

            SharedPreferences settings = mContext.getSharedPreferences("edba.PuzzleStar", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            long storedScore = settings.getLong("SCORE_VALUE_" + pos, 0);

            if (storedScore == 0 || storedScore > score) {
                editor.putString("SCORE_URI_" + pos, uriStr);
                editor.putLong("SCORE_VALUE_" + pos, score);
                //Commit the edits!
                editor.commit();
            }
        }

        /**
         * Runs on the score timer thread. It adds a second and, while the game is running,
         * schedules the next one-shot tick. Otherwise it clears the field so the running state
         * schedules a fresh chain later. A tick already pending when the game pauses is still
         * counted.
         */
        private void doCountUp() {

            mScoreValue++;

            if (mState == STATE_RUNNING) {

                mScoreTask = new TimerTask() {
                    @Override
                    public void run() {
                        doCountUp();
                    }
                };

                mTimer.schedule(mScoreTask, mTaskIntervalInMillis);
            } else
                mScoreTask = null;
        }
    }

    /** Handle to the application context, used to e.g. fetch Drawables. */
    public Context mContext;

    /** The game thread that runs the state machine and draws the surface. */
    private PuzzleStarThread thread;

    /**
     * Constructs a PuzzleStarView based on inflation from XML
     */
    public PuzzleStarView(Context context, AttributeSet attrs) {
        // Inflated from XML. The game thread is created here but not started. surfaceCreated
        // starts it once a surface exists.
        super(context, attrs);

        // Kept on the view because the thread's preference, asset and activity calls go through
        // this field. The thread's constructor assigns it as well.
        mContext = context;
        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        // Registers this view for the surface callbacks that start, resize and stop the thread.
        holder.addCallback(this);

        // create thread only; it's started in surfaceCreated()
        createThread(holder, context);
    }

    /**
     * Builds a new game thread for the holder without starting it. surfaceCreated calls this again
     * after a previous thread has terminated.
     */
    private void createThread(SurfaceHolder holder, Context context) {
        Handler handler = new Handler() {

        };

        thread = new PuzzleStarThread(holder, context, handler);
        // Lets the view receive key events, which reach doKeyDown.
        setFocusable(true); // make sure we get key events
    }

    /**
     * Get access to the thread created after the view
     * was inflated from XML.
     */
    public PuzzleStarThread getThread() {
        // The current thread, which is replaced on each surface re-creation after termination.
        // Callers should fetch it again rather than keep a reference.
        return thread;
    }

    /**
     * Standard window-focus override. Notice focus lost so we can pause on
     * focus lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus saves and pauses a running game.
        if (!hasWindowFocus && thread != null) {
            thread.doPause();
        }
    }

    /* Callback invoked when the surface dimensions change. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

        // Always passes landscape order, larger side first, matching setScreenRes().
        if (height > width)
            thread.setScreenRes(height, width);
        else
            thread.setScreenRes(width, height);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A terminated Java thread cannot be started again, so a fresh one is built. A new thread
        // is started directly. In both cases the screen size and saved state are read before
        // start, so the first frame's checkState acts on the restored state. A thread that is
        // already running is left alone.
        if (thread.getState() == Thread.State.TERMINATED) {

            createThread(holder, mContext);
            thread.setScreenRes();
            // The loop flag is set only after the restore, immediately before start.
            thread.setRunning(false);
            thread.restoreAppState();
            thread.setRunning(true);
            thread.start();
        } else if (thread.getState() == Thread.State.NEW) {
            thread.setScreenRes();
            // The thread takes the holder passed by this callback before it starts drawing.
            thread.mSurfaceHolder = holder;
            thread.restoreAppState();
            thread.setRunning(true);
            thread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface is not used anymore - stop the animation.
        if (thread != null) {
            // we have to tell thread to shut down & wait for it to finish, or
            // else it might touch the Surface after we return and explode
            thread.doPause();
            // The order matters: pause and save first, stop the loop, wait, then release
            // resources. The run loop only checks mRun between frames, so a frame still being
            // drawn holds the lock until it ends.
            boolean retry = true;
            thread.setRunning(false);

            while (retry) {
                try {
                    // Waits at most 100 ms per try. The loop repeats only if the wait is
                    // interrupted.
                    thread.join(100);
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }

            // Taking the lock means any frame still in progress finishes before its bitmaps,
            // timers and sounds are released.
            synchronized (thread.mSurfaceHolder) {
                thread.finalFreeResources();
            }
        }
    }
}
