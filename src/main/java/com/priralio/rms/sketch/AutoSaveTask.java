/*
 * Lets the layout's scheduleCapture(false) be posted as a Runnable; it holds no other state.
 */
package com.priralio.rms.sketch;

/**
 * Posted task that calls scheduleCapture(false) on the layout.
 */
final class AutoSaveTask implements Runnable {
	final SketchLayout layout;
	
	AutoSaveTask(final SketchLayout layout) {
		this.layout = layout;
	}

	@Override
	public final void run() {
		this.layout.scheduleCapture(false);
	}
}
