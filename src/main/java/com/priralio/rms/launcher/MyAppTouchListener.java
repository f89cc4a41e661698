/*
 * Handles a press on the palette background. While the more-apps popup is open, a press closes it,
 * shows the home panel again and schedules the idle timer. Otherwise a press returns to icon mode.
 * Only ACTION_DOWN is consumed.
 */
package com.priralio.rms.launcher;

import android.view.MotionEvent;
import android.view.View;

final class MyAppTouchListener implements View.OnTouchListener {
	final RmsMyAppView view;

	MyAppTouchListener(RmsMyAppView rmsMyAppView) {
		this.view = rmsMyAppView;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// 더보기 팝업이 나와있다면 꺼준다.
			if (this.view.morePopup.getVisibility() == View.VISIBLE) {
				this.view.touchTimer.schedule();
				this.view.morePopup.setVisibility(View.INVISIBLE);
				this.view.homeView.setVisibility(View.VISIBLE);
			}
			// 아니면 아무곳이나 눌러도 아이콘 모드로 전환
			else {
				this.view.returnToIcon();
			}

			return true;
		}
		return false;
	}
}
