/*
 * On a touch-down on the home view, logs it, switches that view to icon mode and consumes the
 * event. Every other action returns false.
 */
package com.priralio.rms.launcher;

import android.view.MotionEvent;
import android.view.View;

final class HomeTouchListener implements View.OnTouchListener {

	final RmsHomeView view;

	HomeTouchListener(RmsHomeView view) {
		this.view = view;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent ev) {
		boolean result = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			view.logDebug("onTouch) homeView!!");

			this.view.showIconMode();
			result = true;
		}
		return result;
	}
}
