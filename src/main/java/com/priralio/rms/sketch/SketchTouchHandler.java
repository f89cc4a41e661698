/*
 * Touch callbacks: a shrink request, each touch event and the first touch.
 */
package com.priralio.rms.sketch;

import android.view.MotionEvent;

interface SketchTouchHandler {
	void onShrink();
	
	void onTouchEvent(final MotionEvent event);
	
	void onFirstTouch();
}
