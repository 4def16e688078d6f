package com.fenrotor.puzzlestar;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Launcher activity: shows PuzzleStarView full screen and hands the player's touches and keys to
 * its game thread. The view starts, pauses, saves and restores the game itself.
 */
public class PuzzleStar extends Activity {

    private PuzzleStarView mPuzzleStarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mPuzzleStarView = (PuzzleStarView) findViewById(R.id.puzzlestar);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PuzzleStarView.PuzzleStarThread thread = mPuzzleStarView.getThread();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return thread.doTouchDown(x, y);
            case MotionEvent.ACTION_MOVE:
                return thread.doTouchMove(x, y);
            case MotionEvent.ACTION_UP:
                return thread.doTouchUp(x, y);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mPuzzleStarView.getThread().doKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
