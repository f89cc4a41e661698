/*
 * Renders a CallAlertDialogHelper as a full-screen floating alert. bindAlert copies title, message
 * or custom content, and up to two buttons from the helper's PopupTimer params into the inflated
 * layout, and adjusts window flags. Buttons use the params' own listeners when given, otherwise
 * this view's default positive and negative listeners. The back key closes the popup through
 * RmsMainView and reports a negative result to RmsService, but a key listener from the params sees
 * each key event first and can consume it.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralio.rms.R;
import com.priralio.rms.RmsService;
import com.priralio.rms.SessionEvent;

/**
 * 팝업창. {@link CallAlertDialogHelper} 의 내용을 출력.
 * 
 */
public class RmsPopupView extends RmsChildView {

	/**
	 * Kept for onResult and getPopupType; null until bindAlert runs.
	 */
	CallAlertDialogHelper alert = null;
	/**
	 * The positive and negative listeners are defaults used when the params give none. The first
	 * listener is set on the popup root in bindAlert.
	 */
	OnClickListener listener = new PopupViewClickListener(this),
			positiveListener = new PositiveClickListener(this),
			negativeListener = new NegativeClickListener(this);
	DialogInterface.OnKeyListener keyListener = null;

	public RmsPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Unlike the palette, this window is focusable, so it receives key events for
		// dispatchKeyEvent. NOT_TOUCH_MODAL still passes outside touches through.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.NO_GRAVITY;
		lp.x = 0;
		lp.y = 0;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		setLayoutParams(lp);
	}

	final void bindAlert(CallAlertDialogHelper alert) {
		PopupTimer params = alert.params;
		this.alert = alert;

		// setup window flags
		SessionEvent type = alert.type;

		if (type == SessionEvent.CHANNEL_ACCEPT
				|| type == SessionEvent.LTE_CHARGE) {
			// 채널이동 , LTE과금창은 화면을 켬
			getWindowParams().flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		}

		// bind title
		if (params.titleResId == 0) {
			// A title id of 0 means no title, and the whole top panel is hidden.
			findViewById(R.id.topPanel).setVisibility(View.GONE);
		} else {
			((ImageView) findViewById(R.id.icon))
					.setImageResource(params.iconResId);
			((TextView) findViewById(R.id.alertTitle))
					.setText(params.titleResId);
		}

		// bind message
		boolean buttonPanelNotNeeded = false;
		FrameLayout customPanel = (FrameLayout) findViewById(R.id.customPanel);
		// Without a custom view the message text is shown. With one, the content panel is hidden
		// and the view is added into the custom panel.
		if (params.contentView == null) {
			customPanel.setVisibility(View.GONE);
			((TextView) findViewById(R.id.message)).setText(params.message);
		} else {
			findViewById(R.id.contentPanel).setVisibility(View.GONE);
			customPanel.setVisibility(View.VISIBLE);
			customPanel.addView(params.contentView);
		}

		// bind button panel
		View buttonPanel = findViewById(R.id.buttonPanel);
		Button positiveButton = (Button) findViewById(R.id.button1);
		Button negativeButton = (Button) findViewById(R.id.button2);
		Button neutralButton = (Button) findViewById(R.id.button3);
		neutralButton.setVisibility(View.GONE);

		// When both ids are 0 the whole button panel is hidden; otherwise each button shows only
		// if its id is non-zero.
		if (params.positiveResId == 0 && params.negativeResId == 0) {
			buttonPanelNotNeeded = true;
		}

		if (buttonPanelNotNeeded) {
			buttonPanel.setVisibility(View.GONE);
		}

		if (params.positiveResId != 0) {
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(params.positiveResId);
			if (params.positiveListener != null) {
				positiveButton.setOnClickListener(params.positiveListener);
			} else {
				positiveButton.setOnClickListener(positiveListener);
			}
		} else {
			positiveButton.setVisibility(View.GONE);
		}

		if (params.negativeResId != 0) {
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(params.negativeResId);
			if (params.negativeListener != null) {
				negativeButton.setOnClickListener(params.negativeListener);
			} else {
				negativeButton.setOnClickListener(negativeListener);
			}
		} else {
			negativeButton.setVisibility(View.GONE);
		}

		setOnClickListener(listener);
		// Stored for dispatchKeyEvent, which offers it each key first.
		keyListener = params.keyListener;

		// Only an unspecified value leaves the orientation untouched; every other value sets
		// portrait.
		if (params.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			final WindowManager.LayoutParams lp = getWindowParams();

			if (lp != null) {
				lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				setLayoutParams(lp);
			}
		}
	}

	final void onResult(boolean ok) {
		// Reports the alert's type and channel to the service; ok is false when this comes from
		// the back key.
		RmsService.getInstance().onAlertDialogResult(alert.getType(), ok,
				alert.channel);
	}

	/**
	 * on key events.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		logDebug("RmsPopupView.dispatchKeyEvent " + event);
		// The params' key listener gets each event first, with a null dialog argument. Returning
		// true skips the default handling below.
		if (keyListener != null
				&& keyListener.onKey(null, event.getKeyCode(), event)) {
			return true;
		}

		boolean result = false;
		final int code = event.getKeyCode();

		// Only the release of Back acts, so the popup closes once per press; the down event falls
		// through to the superclass.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (code) {
			case KeyEvent.KEYCODE_BACK:
				RmsMainView st = RmsMainView.getInstance();
				// closePopup sets the mode to NONE when the popup is current, then onResult
				// reports a negative answer.
				if (st != null)
					st.closePopup();
				result = true;
				onResult(false);
				break;
			}
		}
		// Other keys, and the Back down event, get the default FrameLayout handling.
		return result ? result : super.dispatchKeyEvent(event);
	}

	final SessionEvent getPopupType() {
		return alert == null ? SessionEvent.UNKNOWN : alert.getType();
	}
}
