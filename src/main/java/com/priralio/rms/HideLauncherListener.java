/*
 * Hides the launcher test view by calling test_ui_showLauncher with false; ShowLauncherListener
 * makes the same call with true.
 */
package com.priralio.rms;

import android.view.View;

// 런처화면 숨기기
final class HideLauncherListener implements View.OnClickListener
{
	final RmsActivity activity;

	HideLauncherListener(final RmsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v)
	{
		activity.service.test_ui_showLauncher(false);
	}
}
