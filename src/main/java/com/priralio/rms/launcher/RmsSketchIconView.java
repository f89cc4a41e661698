/*
 * A small wrap-content floating window at the top of the screen, shown with the toast animation,
 * that swallows touches while RmsService is running. A SketchIconTouchListener is attached on
 * first show only. onTouchEvent records the press point and checks on release whether the finger
 * stayed within 20 pixels, but a tap triggers no action.
 */
package com.priralio.rms.launcher;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.priralio.rms.RmsService;

public class RmsSketchIconView extends RmsChildView {
	public RmsSketchIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP;
		lp.x = 0;
		lp.y = 0;
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.windowAnimations = android.R.style.Animation_Toast;
		setLayoutParams(lp);
	}

	/**
	 * Guards the one-time listener attachment in onShown.
	 */
	boolean listening = false;

	@Override
	final void onShown() {
		super.onShown();

		if (!listening) {
			listening = true;
			setOnTouchListener(new SketchIconTouchListener(this));
		}
	}

	/**
	 * Raw screen coordinates of the last ACTION_DOWN, compared on ACTION_UP.
	 */
	private Point downPoint = new Point();

	/**
	 * 터치 이벤트. 서비스가 있으면 DOWN, UP, MOVE, CANCEL 을 소비.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		RmsService service = RmsService.getInstance();
		if (service != null) {
			int x = (int) ev.getRawX(), y = (int) ev.getRawY();

			switch (ev.getAction()) {
			case (MotionEvent.ACTION_DOWN):
				result = true;
				downPoint.set(x, y);
				break;
			case (MotionEvent.ACTION_UP):
				// For example, a press at (100, 100) released at (115, 90) has deltas of 15 and
				// 10, both under 20, so it counts as a tap.
				if (20 > Math.abs(x - downPoint.x) && 20 > Math.abs(y - downPoint.y)) {
					// 탭으로 판정되어도 별도 동작 없음
				}
				result = true;
				break;
			case (MotionEvent.ACTION_MOVE):
			case (MotionEvent.ACTION_CANCEL):
				result = true;
				break;
			}
		}
		// Without a service nothing is consumed and false is returned.
		return result;
	}
}
