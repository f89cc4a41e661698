/*
 * Shows text in an overlay window and hides it again after a delay. Both steps run through the
 * handler: a ToastShowTask sets the text and attaches the window, then the shared hide task
 * detaches it. Each new show cancels the pending hide, so the timer restarts from the latest call.
 */
package com.priralio.rms.core;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priralio.rms.R;

/**
 * Helper for showing a toast.
 */
public final class ToastHelper {
	private Context context;
	private Handler handler = null;
	private Runnable hideTask = null;
	ToastWindow window = null;
	TextView textView = null;
	private int duration = 0;
	private int gravity = 81;

	public ToastHelper(Context context) {

		this.context = context;

		// The no-argument Handler binds to the calling thread's Looper, so construct this on a
		// thread that has one.
		this.handler = new Handler();
		// One hide task instance is kept so that removeCallbacks can find and cancel it.
		this.hideTask = new ToastHideTask(this);

		// inflate toast view and prepare window
		View toastView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.rms_toast, null);
		this.textView = ((TextView) toastView.findViewById(R.id.tvCustomToast));
		this.window = new ToastWindow(toastView);
		this.window.setToastType();
		this.window.setPixelFormat();
		this.window.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setFlags(2097304);
		this.window.setGravity(81);
	}

	public final void hide() {

		this.handler.removeCallbacks(this.hideTask);
		if (this.window != null) {
			this.window.setShown(false);
		}
	}

	public final void showResource(int resId) {
		show(this.context.getString(resId));
	}

	public final void show(CharSequence text) {

		// The duration field is never reassigned from 0, so resolveDuration returns the 2000 ms
		// default here.
		this.handler.removeCallbacks(this.hideTask);
		handler.post(new ToastShowTask(this, text));
		this.handler.postDelayed(this.hideTask,
				resolveDuration(this.duration, 2000));
	}

	public final void show(CharSequence text, int duration) {

		displayText(text, duration);
	}

	public final void showResourceDefault(int resId) {

		displayText(this.context.getString(resId), 0);
	}

	public final void displayText(CharSequence text, int duration) {

		// show(text, duration) and showResourceDefault both end up here; showResourceDefault
		// passes code 0, which gives 2000 ms.
		this.handler.removeCallbacks(this.hideTask);
		handler.post(new ToastShowTask(this, text));
		this.handler.postDelayed(this.hideTask,
				resolveDuration(duration, 2000));
	}

	/**
	 * Maps a duration code to a delay in milliseconds.
	 */
	private static int resolveDuration(int value, int defaultValue) {
		// Only codes 1, 10 and 11 are mapped, and any other code, such as 0, falls through to
		// defaultValue; resolveDuration(1, 2000) returns 3500 and resolveDuration(5, 2000) returns
		// 2000.
		switch (value) {
		case 1:
			defaultValue = 3500;
			break;
		case 10:
			defaultValue = 100;
			break;
		case 11:
			defaultValue = 10000;
			break;
		}

		return defaultValue;
	}
}
