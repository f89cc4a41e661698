/*
 * Touch listener for the sketch icon view. On DOWN it logs a debug line, asks the running service
 * to shrinkSketch(false) and consumes the event.
 */
package com.priralio.rms.launcher;

import android.view.MotionEvent;
import android.view.View;

import com.priralio.rms.RmsService;

final class SketchIconTouchListener implements View.OnTouchListener
{
	final RmsSketchIconView sketchIconView;
	SketchIconTouchListener(RmsSketchIconView paramRmsSketchIconView) {
		super();
		sketchIconView = paramRmsSketchIconView;
	}
	
	public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
		boolean consumed = false;
		// Only the down event is handled and consumed. Every other action returns false and passes
		// on.
		if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			sketchIconView.logDebug("onTouch) homeView!!");
			// getInstance is called without a null check, so the service must be running when the
			// icon is touched.
			RmsService.getInstance().shrinkSketch(false);
			consumed = true;
		}
		return consumed;
	}
}
