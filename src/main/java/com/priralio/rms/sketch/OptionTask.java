/*
 * Applies a pen setting received from another device to that sender's brush in the sketch view; it
 * runs on the controller's handler and is dropped when no view exists.
 */
package com.priralio.rms.sketch;

import com.priralio.rms.message.Device;

final class OptionTask implements Runnable {
	final SketchController controller;
	final PenSettings option;
	final Device sender;
	
	OptionTask(final SketchController controller, final PenSettings option, final Device sender) {
		this.controller = controller;
		this.option = option;
		this.sender = sender;
	}
	
	@Override
	public final void run() {
		SketchView view = this.controller.layout.getSketchView();
		if (view != null) {
			view.setBrushFor(this.option, this.sender);
		}
	}
}
