/*
 * Click listener that forwards every press to the service's test_ui_hideAll call, using the
 * service reference held by the activity.
 */
package com.priralio.rms;

import android.view.View;

final class HideAllListener implements View.OnClickListener
{
	final RmsActivity activity;

	HideAllListener(final RmsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		activity.service.test_ui_hideAll();
	}
}
