/*
 * A lazily created singleton that converts fixed dp coordinates into pixel points for a ring of
 * seven or eight slots around a center. initPositions must run before the getters are used,
 * because width and height stay 0 and center and all points stay null until then. getPosition
 * picks the array by PositionType and returns null for NONE or for an index past the end.
 */
package com.priralio.rms.launcher;

import android.graphics.Point;

import com.priralio.rms.core.DisplayUtil;

public final class LayoutPositions {

	private static String TAG = "RMS";
	/**
	 * The X and Y arrays are paired: entry i of each forms point i, so each pair must stay the
	 * same length.
	 */
	private static final float[] max8X    = {162.0f, 96f,  33f,   11f, 35.5f, 101.5f, 157, 182f};
	private static final float[] max8Y    = {161.5f, 182f, 156.5f, 96.5f, 31f,   9.5f, 35.5f, 95.5f};
	private static final float[] max7X    = {162f, 81.0f, 18.5f, 16.5f, 79.0f, 153.5f, 182f };
	private static final float[] max7Y    = {161.5f, 181.5f, 134.5f, 62.5f, 11.5f, 31.5f, 106f };
	private static LayoutPositions instance = null;
	
	private int width=0;
	private int height=0;
	private Point center=null;
	/**
	 * The arrays are sized from the dp tables at class setup but stay filled with nulls until
	 * initPositions runs.
	 */
	private Point[] max8Points = new Point[max8X.length];
	private Point[] max7Points = new Point[max7X.length];

	private LayoutPositions() {};
	
	public static LayoutPositions getInstance() {
		if (instance == null) instance = new LayoutPositions();
		return instance;
	}
	
	final void initPositions() {
		
		width = DisplayUtil.dpToPx(72.0f);
		height = DisplayUtil.dpToPx(48.0f);
		center = new Point(DisplayUtil.dpToPx(84.0f), DisplayUtil.dpToPx(84.5f));
		
		for( int i =0; i < max8Points.length; i++ )
		{
			// Each coordinate is converted on its own at call time, so the points match the
			// density at that moment, and a second call rebuilds every point.
			max8Points[i] = new Point(DisplayUtil.dpToPx(max8X[i]), DisplayUtil.dpToPx(max8Y[i]));
		}
		
		for( int i =0; i < max7Points.length; i++ )
		{
			max7Points[i] = new Point(DisplayUtil.dpToPx(max7X[i]), DisplayUtil.dpToPx(max7Y[i]));
		}
	}
	
	final int getWidth() {
		return width;
	}
	
	final int getHeight() {
		return height;
	}
	
	final Point getCenter() {
		return center;
	}
	
	final Point getPosition(PositionType type, int index) {
		Point localPoint = null;
		switch(type) {
		case MAX7:
			if( index < max7Points.length ) {
				localPoint = max7Points[index];
				break;
			}
			break;
		case MAX8:
			if( index < max8Points.length ) {
				localPoint = max8Points[index];
				break;
			}
			break;
		}
		return localPoint;
	}
}
