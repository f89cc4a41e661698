/*
 * Runnable that ToastHelper posts after a delay; it detaches the helper's toast window if one
 * exists.
 */
package com.priralio.rms.core;

final class ToastHideTask implements Runnable {

	final ToastHelper helper;

	ToastHideTask(ToastHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void run() {
		// hide toast view by window
		if (this.helper.window != null) {
			this.helper.window.setShown(false);
		}
	}
}
