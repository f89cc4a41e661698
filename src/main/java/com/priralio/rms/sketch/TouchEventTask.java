/*
 * Replays a touch event from another device on the controller's handler thread, handing the sketch
 * view the sender along with the event; nothing happens when there is no view.
 */
package com.priralio.rms.sketch;

import android.view.MotionEvent;

import com.priralio.rms.message.Device;

final class TouchEventTask implements Runnable {
	final SketchController controller;
	final MotionEvent event;
    final Device sender;
	
	TouchEventTask(final SketchController controller, final MotionEvent event, final Device sender) {
		this.controller = controller;
		this.event = event;
		this.sender = sender;
	}

	@Override
	public final void run() {
		SketchView view = this.controller.layout.getSketchView();
		if (view != null) view.handleTouchEvent(this.event, this.sender);
	}
}
