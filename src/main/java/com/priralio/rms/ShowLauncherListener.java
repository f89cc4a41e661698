/*
 * Shows the launcher test view by calling test_ui_showLauncher with true; HideLauncherListener
 * passes false to the same call.
 */
package com.priralio.rms;

import android.view.View;

// 런처화면 보기
final class ShowLauncherListener implements View.OnClickListener
{
	final RmsActivity activity;

	ShowLauncherListener(final RmsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		activity.service.test_ui_showLauncher(true);
	}
}
