/*
 * A Handler that keeps an RmsEasymodeView and hands every message straight to the base Handler.
 */
package com.priralio.rms.launcher;

import android.os.Handler;
import android.os.Message;

final class EasymodeHandler extends Handler {

	final RmsEasymodeView view;

	EasymodeHandler(RmsEasymodeView view) {
		this.view = view;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
}
