/*
 * Handles clicks on the popup view by writing a debug log line under the RmsPopupView tag; nothing
 * else happens.
 */
package com.priralio.rms.launcher;

import android.util.Log;
import android.view.View;

final class PopupViewClickListener implements View.OnClickListener
{
	final RmsPopupView popupView;
	PopupViewClickListener(RmsPopupView paramRmsPopupView) {
		super();
		this.popupView = paramRmsPopupView;
	}
	
	public final void onClick(View paramView) {
		Log.d(RmsPopupView.TAG, "RmsPopupView.onClick");
	}
}
