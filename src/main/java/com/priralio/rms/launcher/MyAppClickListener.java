/*
 * Handles the palette's three bottom buttons by view id. Icon mode returns to the icon. Back
 * switches the main view to HOME mode. More returns to the icon and then opens the MyApplication
 * activity.
 */
package com.priralio.rms.launcher;

import android.content.Intent;
import android.view.View;

import com.priralio.rms.R;

final class MyAppClickListener implements View.OnClickListener {
	final RmsMyAppView view;

	MyAppClickListener(RmsMyAppView rmsMyAppView) {
		this.view = rmsMyAppView;
	}

	@Override
	public final void onClick(View clicked) {
		switch (clicked.getId()) {
		case (R.id.btnIconMode): // 아이콘버튼 처리 :
			this.view.logDebug("iconMode!!");
			this.view.returnToIcon();
			break;

		case (R.id.btnBack): // 뒤로가기 처리
			this.view.logDebug("back!!");
			RmsMainView.getInstance().setMode(RmsMode.HOME);
			// Back does not go through returnToIcon, so the idle timer is cancelled here instead.
			this.view.touchTimer.cancel();
			break;

		case (R.id.btnMore): // 전체보기 처리
			this.view.logDebug("moreApp!!");
			this.view.returnToIcon();
			Intent it = new Intent(this.view.getContext(), MyApplication.class);
			// CLEAR_TOP brings an existing MyApplication activity to the top by clearing any
			// activities above it in its task.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.view.getContext().startActivity(it);
			break;
		}
	}
}
