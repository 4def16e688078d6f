/*
 * Describes one menu entry with its text, position as percentages, colour and flags for
 * visibility, press state and image; it starts hidden and unpressed.
 */
package com.fenrotor.puzzlestar;

public class MenuItem {
	
	public boolean mShow = false;
	public float mXPercent = 0;
	public float mYPercent = 0;
	public String mText = "";
	/**
	 * The constructor does not set mSize, so it stays 0 until assigned.
	 */
	public int mSize = 0;
	public boolean mPressed = false;
	public boolean mShowImage = false;
	public int mColor = 0;
	
	public MenuItem(String text, float XPercent, float YPercent, boolean showImage, int color){
		super();		
		mText = text;
		mShow = false;
		mXPercent = XPercent;
		mYPercent = YPercent;
		mPressed = false;
		mShowImage = showImage;
		mColor = color;
	}
	
	
}
