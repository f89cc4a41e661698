/*
 * Click listener that opens the easy-mode test view by calling the service's test_ui_showEasymode
 * on each press.
 */
package com.priralio.rms;

import android.view.View;

final class ShowEasymodeListener implements View.OnClickListener
{
	final RmsActivity activity;
	
	ShowEasymodeListener(final RmsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		activity.service.test_ui_showEasymode();
	}
}
