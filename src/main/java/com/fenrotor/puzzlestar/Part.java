/*
 * Holds one part's image and shadow bitmaps, moving and rotated flags, four coordinate pairs and
 * four side values, all public and mutable.
 */
package com.fenrotor.puzzlestar;

import android.graphics.Bitmap;

public class Part {
	public boolean mMoving = false;
	public boolean mRotated = false;
	
	public Bitmap img;
	public Bitmap imgShadow;

	public int x;
	public int y;
	public int xr;
	public int yr;
	public int xp;
	public int yp;
	public int xm;
	public int ym;
	
	public int side1;
	public int side2;
	public int side3;
	public int side4;
}
