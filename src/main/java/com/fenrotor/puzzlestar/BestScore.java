/*
 * Holds a screen position, an upper text line and an optional bitmap; the lower text starts empty
 * and the image null.
 */
package com.fenrotor.puzzlestar;

import android.graphics.Bitmap;

public class BestScore {
	public String mTextUp = "";
	public String mTextDown = "";
	public int x;
	public int y;
	public Bitmap mImg;

	public BestScore(int xpos, int ypos, String textUp){
		super();		
		mTextUp = textUp;
		x = xpos;
		y = ypos;
		mImg = null;
	}
	
	
}
