/*
 * Base for the floating views: a FrameLayout that adds itself to the window manager with its own
 * WindowManager.LayoutParams, removes itself again, and tracks whether it is attached. Views start
 * GONE. addToWindow attaches once and makes the view visible, removeFromWindow hides and detaches
 * it, and updateLayout pushes changed params to an attached window. Window manager errors are
 * logged, not thrown.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class RmsView extends FrameLayout {
	static String TAG = "RMS";

	private WindowManager.LayoutParams layoutParams = null;
	private boolean attached = false;

	public RmsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	/**
	 * Overloads View.setLayoutParams for window params, which are only stored here and used when
	 * the view is added to the window manager.
	 */
	public final void setLayoutParams(WindowManager.LayoutParams layoutParams) {
		this.layoutParams = layoutParams;
	}

	public final WindowManager.LayoutParams getWindowParams() {
		return this.layoutParams;
	}

	public final void updateLayout() {
		if (attached && layoutParams != null) {
			try {
				((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).updateViewLayout(this,
						layoutParams);
			} catch (Exception e) {
				logError(e.getMessage());
			}
		}
	}

	public void addToWindow() {
		if (!attached && layoutParams != null) {
			try {
				WindowManager wman = (WindowManager) getContext()
						.getSystemService(Context.WINDOW_SERVICE);
				logDebug("addViewToWindowManager");
				wman.addView(RmsView.this, layoutParams);
				// Set only after addView succeeds, so a failed add is tried again on the next
				// call. Visibility below is set even when the add failed or no params exist.
				attached = true;
			} catch (Exception e) {
				logError(Log.getStackTraceString(e));
			}
		}
		setVisibility(VISIBLE);
	}

	public void removeFromWindow() {
		setVisibility(GONE);
		if (attached) {
			try {
				WindowManager wman = (WindowManager) getContext()
						.getSystemService(Context.WINDOW_SERVICE);

				// Cleared before removeView, so the view counts as detached even if removal
				// throws.
				attached = false;
				logDebug("removeViewFromWindowManager");
				wman.removeView(RmsView.this);
			} catch (Exception e) {
				logError(Log.getStackTraceString(e));
			}
		}
	}

	public final boolean isAddedToWindow() {
		return attached;
	}

	public final boolean isDisplayed() {
		return getVisibility() == VISIBLE;
	}

	private void logError(String msg) {
		Log.e(TAG, getClass().getSimpleName() + "! " + msg);
	}

	protected final void logDebug(String msg) {
		Log.v(TAG, getClass().getSimpleName() + "! " + msg);
	}

	protected final void dismiss() {
		removeFromWindow();
	}
}
