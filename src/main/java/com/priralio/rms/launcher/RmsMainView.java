/*
 * Switches between floating window views, one per RmsMode, inflating each lazily from the layout
 * table and keeping at most one per mode in a map. The constructor publishes the newest instance
 * statically so listeners can reach it through getInstance. setMode hides every cached view, then
 * refreshes and attaches the one for the new mode, while hide and show detach or reattach only the
 * current one. The popup is the exception: closePopup evicts it from the cache, so the next
 * showPopup inflates a fresh view and binds an alert into it.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.SessionEvent;
import com.priralio.rms.core.DisplayUtil;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Main View.
 * manage RmsChildViews GUI. 
 */
public class RmsMainView {
	/**
	 * Set by the constructor, so it holds the most recently created instance; it is null until one
	 * is built.
	 */
	private static RmsMainView instance = null;

	static String TAG = "RMS";

	RmsMode mode;
	private final RmsService service;
	private final boolean initialized = true;
	/**
	 * Maps each mode to the layout it inflates. NONE has no entry, so getOrCreateView returns null
	 * for it and nothing is shown.
	 */
	private static AbstractMap layoutIds = new HashMap();

	Context context = null;
	/**
	 * Cache of inflated child views keyed by mode, filled by getOrCreateView.
	 */
	AbstractMap views;

	static {
		layoutIds.put(RmsMode.ICON, R.layout.rms_icon);
		layoutIds.put(RmsMode.HOME, R.layout.rms_home);
		layoutIds.put(RmsMode.MYAPP, R.layout.rms_myapp);
		layoutIds.put(RmsMode.EASYMODE, R.layout.rms_easymode);
		layoutIds.put(RmsMode.SKETCH_ICON, R.layout.sketch_icon3);
		layoutIds.put(RmsMode.POPUP, R.layout.alert_dialog_holo);
	}

	public RmsMainView() {
		mode = RmsMode.ICON;
		context = null;
		views = new HashMap();
		service = RmsService.getInstance();
		instance = this;
		DisplayUtil.init(service);
		LayoutPositions.getInstance().initPositions();
	}

	static RmsMainView getInstance() {
		return instance;
	}

	public final void setMode(RmsMode newMode) {
		logDebug("setMode " + mode + " => " + newMode);
		// A same-mode call returns before any view is touched, so the current view is neither
		// refreshed nor reattached.
		if (mode == newMode) {
			return;
		}
		Collection children = views.values();
		RmsChildView child;
		// Views are only set GONE here, not removed from the window manager, so they stay attached
		// for later switches.
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			child = (RmsChildView) iter.next();
			child.setVisibility(View.GONE);
		}

		mode = newMode;

		// For NONE no layout exists and child is null, so the switch leaves nothing on screen.
		child = getOrCreateView(mode);
		if (child != null) {
			child.onRefresh();
			child.addToWindow();
		}
	}

	/**
	 * Unlike setMode alone, this also brings back a view of the same mode that was hidden.
	 */
	public final void launch(RmsMode newMode) {
		setMode(newMode);
		show();
	}

	/**
	 * The icon view is created on demand, so it can be positioned before icon mode is ever shown.
	 */
	public final void setIconPosition(int x, int y) {
		((RmsIconView) getOrCreateView(RmsMode.ICON)).moveTo(x, y);
	}

	public final Point getIconPosition() {
		// Wrapped in a new Point so the caller gets its own copy.
		return new Point(((RmsIconView) getOrCreateView(RmsMode.ICON)).getPosition());
	}

	public final Rect getIconRect() {
		return ((RmsIconView) getOrCreateView(RmsMode.ICON)).getIconRect();
	}

	public final void hide() {
		logDebug("hide " + mode);
		// Reads the cache directly, so hiding never inflates a view that does not exist yet.
		RmsChildView w = (RmsChildView) views.get(mode);
		if (w != null) {
			w.removeFromWindow();
		}
	}

	public final void show() {
		logDebug("show " + mode);
		if (mode == RmsMode.NONE) {
			return;
		}
		// A popup that was closed and evicted has no alert to bind. Instead of inflating an empty
		// popup, show falls back to NONE.
		if (mode == RmsMode.POPUP && !(views.containsKey(RmsMode.POPUP))) {
			mode = RmsMode.NONE;
			return; // abort
		}

		RmsChildView child = getOrCreateView(mode);
		if (child != null) {
			child.addToWindow();
		}
	}

	public final synchronized void closePopup() {
		logDebug("closePopup");
		RmsPopupView popup = (RmsPopupView) views.get(RmsMode.POPUP);
		if (popup != null) {
			RmsMode key = RmsMode.POPUP;
			RmsChildView w = (RmsChildView) views.get(key);
			if (w != null) {
				// Evicted before it is dismissed, so a later showPopup inflates a fresh view
				// rather than reusing this one.
				views.remove(key);
				w.dismiss();
			}
			// The popup is already out of the cache, so hide finds nothing. setMode(NONE) then
			// sets all remaining views GONE and shows none.
			if (mode == RmsMode.POPUP) {
				hide();
				setMode(RmsMode.NONE);
			}
		}
	}

	public final RmsMode getMode() {
		return mode;
	}

	private RmsChildView createChildView(int layoutId) {
		RmsChildView childView = null;
		try {
			// Built lazily on first use and shared with showPopup.
			if (context == null) {
				context = new ContextThemeWrapper(this.service,
						R.style.Theme_White);
			}
			childView = (RmsChildView) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(layoutId, null);
		} catch (Exception e) {
			logError(Log.getStackTraceString(e));
		}
		return childView;
	}

	private RmsChildView getOrCreateView(RmsMode id) {
		RmsChildView child = (RmsChildView) views.get(id);
		if (child == null) {
			Integer childId = (Integer) layoutIds.get(id);
			if (childId != null) {
				// If inflation fails, null is stored, but the next lookup treats it as absent and
				// tries inflating again.
				child = createChildView(childId.intValue());
				views.put(id, child);
			}
		}
		return child;
	}

	public final synchronized void showPopup(CallAlertDialogHelper alert) {
		showPopup(alert, 0, 0);
	}

	public final synchronized void showPopup(CallAlertDialogHelper alert, int pw, int ph) {
		logDebug("showPopup " + alert.type);
		// An open popup is closed first, and closePopup evicts it so the new alert gets a fresh
		// view.
		if (mode == RmsMode.POPUP) {
			closePopup();
		}

		try {
			if (context == null) {
				context = new ContextThemeWrapper(this.service,
						R.style.Theme_White);
			}
			final RmsMode id = RmsMode.POPUP;
			RmsPopupView w = (RmsPopupView) getOrCreateView(id);
			// The one-argument overload passes 0 and 0, which keeps the layout's default bounds.
			// If either size is positive, both are applied.
			if (pw > 0 || ph > 0) {
				w.setWindowBounds(-1, -1, pw, ph);
			}
			w.bindAlert(alert);
			setMode(id);
		} catch (Exception e) {
			logError(Log.getStackTraceString(e));
		}
	}

	public final SessionEvent getPopupType() {
		RmsPopupView popup = (RmsPopupView) views.get(RmsMode.POPUP);
		// Returns UNKNOWN when no popup is cached.
		return (popup == null) ? SessionEvent.UNKNOWN : popup.getPopupType();
	}

	public final void refreshCurrent() {
		RmsChildView child = getOrCreateView(mode);
		if (child != null) {
			child.onRefresh();
		}
	}

	public final boolean isCurrentVisible() {
		RmsChildView child = (RmsChildView) views.get(mode);
		// Does not create the view, so a mode never inflated counts as not visible.
		return child != null ? child.isDisplayed() : false;
	}

	public final boolean isNotTouchModal() {
		// Unlike isCurrentVisible, this inflates the current mode's view if needed so its window
		// flags can be read.
		RmsChildView child = getOrCreateView(mode);
		WindowManager.LayoutParams lp = child == null ? null : child
				.getWindowParams();
		return lp != null
				&& (lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0;
	}

	private void logError(String msg) {
		Log.e(TAG, getClass().getSimpleName() + "! " + msg);
	}

	private void logDebug(String msg) {
		Log.v(TAG, getClass().getSimpleName() + "! " + msg);
	}
}
