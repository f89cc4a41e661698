/*
 * Handles the popup's positive button. It logs the click, closes the popup on the main view when
 * one is returned, then reports true to the popup view.
 */
package com.priralio.rms.launcher;

import android.util.Log;
import android.view.View;

final class PositiveClickListener implements View.OnClickListener
{
	final RmsPopupView popupView;
	PositiveClickListener(RmsPopupView paramRmsPopupView) {
		super();
		this.popupView = paramRmsPopupView;
	}
	
	public final void onClick(View paramView) {
		Log.d(RmsPopupView.TAG, "RmsPopupView.OnPositive");
		RmsMainView localRmsMainView = RmsPopupView.getMainView();
		if (localRmsMainView != null) {
			localRmsMainView.closePopup();
		}
		this.popupView.onResult(true);
	}
}
