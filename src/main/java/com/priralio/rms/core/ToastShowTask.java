/*
 * Runnable posted through ToastHelper's handler that puts its captured text into the helper's
 * TextView and attaches the toast window.
 */
package com.priralio.rms.core;

final class ToastShowTask implements Runnable {

	final ToastHelper helper;
	final CharSequence text;

	ToastShowTask(ToastHelper helper, CharSequence text) {
		this.helper = helper;
		this.text = text;
	}

	@Override
	public final void run() {

		this.helper.textView.setText(text);
		this.helper.window.setShown(true);
	}
}
