/*
 * Touch listener for the sketch icon: lifting a finger asks RmsService to shrinkSketch(false).
 */
package com.priralio.rms.sketch;

import android.view.MotionEvent;
import android.view.View;

import com.priralio.rms.RmsService;

final class IconTouchListener implements View.OnTouchListener {
	final SketchIconView iconView;
	
	IconTouchListener(final SketchIconView iconView) {
		this.iconView = iconView;
	}
	
	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			RmsService.getInstance().shrinkSketch(false);
			break;
		}
		
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}
