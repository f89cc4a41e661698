/*
 * Handler for the controller; Runnables posted to it run directly, while messages look up the
 * sketch view but match no case.
 */
package com.priralio.rms.sketch;

import android.os.Handler;
import android.os.Message;

final class SketchHandler extends Handler {
	final SketchController controller;
	
	SketchHandler(final SketchController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message msg) {
		SketchView view = this.controller.layout.getSketchView();
		if (view == null) return;
		
		switch (msg.what) {
		}
	}
}
