/*
 * Wraps a view and its WindowManager layout parameters so the view can be attached as a standalone
 * window. The setters only edit the parameters, which are passed to WindowManager when
 * setShown(true) attaches the view.
 */
package com.priralio.rms.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

public final class ToastWindow {
	private View view = null;
	private boolean showing = false;
	private WindowManager windowManager = null;
	private WindowManager.LayoutParams layoutParams = null;

	public ToastWindow(View paramView) {

		this.view = paramView;
		this.windowManager = ((WindowManager) this.view.getContext()
				.getSystemService(Context.WINDOW_SERVICE));
		this.layoutParams = new WindowManager.LayoutParams();
	}

	public final void setToastType() {

		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	}

	public final void setFlags(int flags) {

		layoutParams.flags = flags;
	}

	public final void setSize(int width, int height) {

		layoutParams.width = width;
		layoutParams.height = height;
	}

	public final void setShown(boolean showing) {

		// The showing flag keeps add and remove paired, because WindowManager throws when asked to
		// add an attached view or remove a detached one; repeated calls with the same value do
		// nothing.
		if (showing != this.showing) {

			if (showing) {
				windowManager.addView(view, layoutParams);
			} else {
				windowManager.removeView(view);
			}

			this.showing = showing;
		}
	}

	public final void setPixelFormat() {

		layoutParams.format = PixelFormat.TRANSLUCENT;
	}

	public final void setGravity(int gravity) {

		layoutParams.gravity = gravity;
	}

}
