/*
 * DelayedTask for one easy-mode view; the handler goes to DelayedTask, and run only calls
 * showIconMode.
 */
package com.priralio.rms.launcher;

import android.os.Handler;

/**
 * Each time it runs, puts the easy-mode view back in icon mode.
 */
final class EasymodeTimeoutTask extends DelayedTask {

	final RmsEasymodeView view;

	EasymodeTimeoutTask(RmsEasymodeView view, Handler handler) {
		super(handler);
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.showIconMode();
	}
}
