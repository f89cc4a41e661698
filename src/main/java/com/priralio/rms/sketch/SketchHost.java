/*
 * Operations SketchController provides: sending touches, pen options and the clear command over
 * the channel, Back key handling, exit and screen queries.
 */
package com.priralio.rms.sketch;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

interface SketchHost {
	void sendTouchEvent(MotionEvent event);
	
	void sendOption(PenSettings opt);
	
	void sendClearCommand();
	
	boolean onHardKeyEvent(int keyCode);
	
	void exitSketch();
	
	Rect getViewSize();
	
	Bitmap getScreenBitmap();
	
	boolean isLgeAppTop();
	
	boolean needsDefaultBackground();
}
