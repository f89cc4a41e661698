/*
 * DelayedTask for one home view; the handler is passed to DelayedTask, and run only calls
 * showIconMode.
 */
package com.priralio.rms.launcher;

import android.os.Handler;

/**
 * Each time it runs, puts the home view back in icon mode.
 */
final class HomeTimeoutTask extends DelayedTask {

	final RmsHomeView view;

	HomeTimeoutTask(RmsHomeView view, Handler handler) {
		super(handler);
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.showIconMode();
	}
}
