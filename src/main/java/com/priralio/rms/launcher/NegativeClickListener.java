/*
 * Handles the popup's negative button. It logs the click, closes the popup on the main view when
 * one is returned, then reports false to the popup view.
 */
package com.priralio.rms.launcher;

import android.util.Log;
import android.view.View;

final class NegativeClickListener implements View.OnClickListener
{
	final RmsPopupView popupView;
	NegativeClickListener(RmsPopupView paramRmsPopupView) {
		super();
		this.popupView = paramRmsPopupView;
	}
	
	public final void onClick(View paramView) {
		Log.d(RmsPopupView.TAG, "RmsPopupView.OnNegative");
		RmsMainView localRmsMainView = RmsPopupView.getMainView();
		if (localRmsMainView != null) {
			localRmsMainView.closePopup();
		}
		this.popupView.onResult(false);
	}
}
